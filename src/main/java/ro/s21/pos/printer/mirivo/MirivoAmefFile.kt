/*
 * Pairs a local file with its original name and expected byte count.
 */
package ro.s21.pos.printer.mirivo

import java.io.File

data class MirivoAmefFile(
    val originalName: String,
    val file: File,
    val expectedBytes: Long)
