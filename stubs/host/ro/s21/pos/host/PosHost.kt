// Stands in for the device's screen and touch, driven from standard input: the README's start command
// (printf 'texts\nquit\n' | mvn -q -o test-compile exec:exec@pos-host). Not a *Test class, so surefire skips it.
package ro.s21.pos.host

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.BufferedReader
import java.io.File
import java.io.PrintStream
import java.time.LocalDate
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Builds MainActivity with the stand-ins (PosWorld) and obeys one command a line: texts | tap <text or description> | tapat <x> <y> |
 * swipe <x1> <y1> <x2> <y2> | type <text> | date <yyyy-MM-dd> | wait <seconds> | shot <file.png> | network on|off | usb in|out | relaunch |
 * approve|reject|expire <code> | online-order <json> | amef-job <yyyy-MM-dd> <yyyy-MM-dd> | amef-jobs | kds-status <order id> <status> | quit.
 * Each answer ends with a line "OK" or "ERR <message>"; what the printers print comes out as it is printed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MirivoUsbConnectionShadow::class, UsbPermissionDialogShadow::class], instrumentedPackages = ["ro.s21.pos.runtime"]) // PosRuntimeState's inactivity on the virtual clock
class PosHost {
    @Test fun run() {
        val out = System.out
        PosWorld.start().use { w ->
            w.sunmi.onPrint = { out.println("[Sunmi]\n$it\n[/Sunmi]") }
            w.mirivo.onPrint = { out.println("[Mirivo]\n$it\n[/Mirivo]") }
            val (width, height) = (System.getenv("POS_SCREEN") ?: "480x800").split('x').map(String::toInt) // e.g. POS_SCREEN=1280x800: the POS rail shows from 1000 dp
            w.launch(width, height)
            serve(w, System.`in`.bufferedReader(), out)
        }
    }

    companion object {
        fun serve(w: PosWorld, input: BufferedReader, out: PrintStream) {
            out.println("READY"); out.flush()
            while (true) {
                val line = input.readLine()?.trim() ?: break
                if (line.isEmpty()) continue
                val verb = line.substringBefore(' ')
                val arg = line.substringAfter(' ', "").trim()
                try {
                    when (verb) {
                        "texts" -> { w.ui.frame(); w.ui.nodes().forEach { n ->
                            n.config.getOrNull(SemanticsProperties.Text).orEmpty().forEach { out.println(it.text) }
                            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().forEach { out.println("[desc] $it") }
                            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out.println("[field] $it") } } }
                        "tap" -> w.tap(arg)
                        "tapat" -> numbers(arg, 2).let { w.ui.tapAt(Offset(it[0], it[1]), idleMillis = 500); w.settle() }
                        "swipe" -> numbers(arg, 4).let { w.ui.swipe(Offset(it[0], it[1]), Offset(it[2], it[3])); w.settle() }
                        "date" -> LocalDate.parse(arg).let { w.pickDate(it.year, it.monthValue - 1, it.dayOfMonth) }
                        "network" -> w.network(onOff(arg, "on", "off"))
                        "usb" -> w.usb(onOff(arg, "in", "out"))
                        "relaunch" -> w.relaunch()
                        "type" -> { w.ui.typeText(arg); w.settle() }
                        "wait" -> w.wait(arg.toDouble())
                        "shot" -> { w.ui.frame(); w.ui.writePng(File(arg)) }
                        "approve" -> w.server.approve(arg)
                        "reject", "expire" -> w.server.setPairing(arg, if (verb == "reject") "rejected" else "expired")
                        "online-order" -> out.println("online order " + w.server.addOnlineOrder(arg)["id"])
                        "amef-job" -> words(arg).let { out.println("amef job " + w.server.addAmefJob(it[0], it[1])["id"]) }
                        "amef-jobs" -> w.server.amefJobs.forEach { j -> fun text(k: String) = j[k]?.takeUnless { it.isJsonNull }?.asString.orEmpty()
                            out.println("amef job ${text("id")} ${text("period_from")}..${text("period_to")}: ${text("status")} ${text("progress")}% ${text("message")}".trim())
                            j.getAsJsonArray("uploads").forEach { u -> out.println("  file ${u.asJsonObject["name"].asString} ${u.asJsonObject["size"]} bytes") } }
                        "kds-status" -> words(arg).let { w.server.setKdsStatus(it[0].toInt(), it[1]) }
                        "quit" -> { out.println("OK"); out.flush(); return }
                        else -> error("unknown command: $verb")
                    }
                    out.println("OK")
                } catch (e: Throwable) {
                    out.println("ERR ${e.message?.lineSequence()?.first() ?: e.javaClass.simpleName}")
                }
                out.flush()
            }
        }

        private fun words(arg: String) = arg.split(Regex("\\s+"))
        private fun numbers(arg: String, count: Int) = words(arg).map(String::toFloat).also { require(it.size == count) { "$count numbers expected" } }
        private fun onOff(arg: String, on: String, off: String) = when (arg) { on -> true; off -> false; else -> error("$on or $off expected") }
    }
}

/** main of the start command's JVM: runs PosHost through JUnit 4 (Robolectric's runner sets up the sandbox) and exits with its status. */
object PosHostMain {
    @JvmStatic fun main(args: Array<String>) {
        val result = JUnitCore().run(PosHost::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        System.out.flush()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
