/*
 * Exports AMEF P7B files from a connected Mirivo device into a local folder, reporting progress
 * from 3 to 60 percent. It clears the folder, selects the date range with command 128, then
 * downloads and parses the List_file.xml manifest. It then selects and downloads each listed file
 * in turn, always selecting before downloading. Any failed command, empty manifest or folder error
 * ends the export with an exception.
 */
package ro.s21.pos.printer.mirivo

import java.io.File
import java.io.IOException

internal suspend fun MirivoUsbFiscalDriver.exportAmefFiles(
    outputDirectory: File,
    onProgress: (Int, String) -> Unit,
    startDateTime: String,
    endDateTime: String,
): List<MirivoAmefFile> {
    // Captured once, so every command below goes through the same connection; a null protocol
    // throws before the folder is touched.
    val activeProtocol = protocol
        ?: throw MirivoProtocolException("Mirivo nu este conectat pentru exportul AMEF")

    // A missing folder that mkdirs cannot create throws before anything is sent to the device.
    if (!outputDirectory.exists() && !outputDirectory.mkdirs()) {
        throw IOException("Folderul local AMEF nu poate fi creat: ${outputDirectory.absolutePath}")
    }

    // Sterge fisierele ramase in folder din exporturile anterioare.
    outputDirectory.listFiles()?.forEach { staleFile ->
        runCatching { staleFile.deleteRecursively() }
    }

    onProgress(3, "Se selectează și se semnează fișierele AMEF")
    // getOrThrow rethrows a failed transport result, and requireSuccess then rejects a reply that
    // reports failure; this range selection waits up to 180 s, three times the per-file timeout.
    val groupResponse = activeProtocol.executeCommand(
        command = 128,
        data = fields("0", startDateTime, endDateTime),
        responseTimeoutMs = 180_000L,
    ).getOrThrow()
    groupResponse.requireSuccess("Selectare și semnare grup fișiere AMEF")

    onProgress(6, "Se citește lista fișierelor AMEF")
    val manifestStored = downloadCurrentlySelectedAmefFile(
        protocol = activeProtocol,
        outputDirectory = outputDirectory,
        saveAsOverride = "List_file.xml",
        onChunkProgress = { received, total ->
            val percent = if (total > 0L) {
                // The manifest download fills 6..10 percent, e.g. 500 of 1000 bytes gives 6 + 2 =
                // 8; an unknown total of 0 shows a fixed 8.
                6 + ((received.toDouble() / total.toDouble()) * 4).toInt()
            } else {
                8
            }
            onProgress(percent.coerceIn(6, 10), "Se citește lista fișierelor AMEF")
        },
    )

    // List_file.xml contine calea fiecarui P7B in filesystem-ul AMEF.
    val manifestEntries = parseAmefManifest(manifestStored.file)
    if (manifestEntries.isEmpty()) {
        throw MirivoProtocolException("List_file.xml nu conține fișiere P7B pentru perioada selectată")
    }
    // Manifestul este doar un fisier intermediar; il stergem ca sa nu ramana in folderul exportului.
    runCatching { manifestStored.file.delete() }

    val downloaded = mutableListOf<MirivoAmefFile>()
    manifestEntries.forEachIndexed { index, entry ->
        val currentItem = index + 1
        // The files share 10..58 percent equally; with 4 entries, index 1 starts at 10 + 12 = 22.
        val beforePercent = 10 + ((index.toDouble() / manifestEntries.size.toDouble()) * 48).toInt()
        onProgress(
            beforePercent.coerceIn(10, 58),
            "Se pregătește ${entry.saveAs} ($currentItem/${manifestEntries.size})",
        )

        val selectResponse = activeProtocol.executeCommand(
            command = 128,
            data = fields("0", entry.remotePath),
            responseTimeoutMs = 60_000L,
        ).getOrThrow()
        selectResponse.requireSuccess("Selectare fișier AMEF ${entry.remotePath}")

        val stored = downloadCurrentlySelectedAmefFile(
            protocol = activeProtocol,
            outputDirectory = outputDirectory,
            saveAsOverride = entry.saveAs,
            onChunkProgress = { received, total ->
                val itemProgress = if (total > 0L) received.toDouble() / total.toDouble() else 0.0
                val fileProgress = ((index + itemProgress) / manifestEntries.size.toDouble()) * 48
                onProgress(
                    (10 + fileProgress).toInt().coerceIn(10, 58),
                    "Se descarcă ${entry.saveAs} ($currentItem/${manifestEntries.size})",
                )
            },
        )
        // Pastram exact numele P7B dictat de List_file.xml.
        downloaded.add(stored.copy(originalName = entry.saveAs))
    }
    if (downloaded.isEmpty()) {
        throw MirivoProtocolException("AMEF nu a returnat niciun fișier P7B pentru perioada selectată")
    }
    onProgress(60, "${downloaded.size} fișiere P7B au fost salvate local")
    return downloaded
}
