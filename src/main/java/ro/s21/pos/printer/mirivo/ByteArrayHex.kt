/*
 * Renders bytes as space-separated uppercase hex pairs, masking the sign.
 */
@file:JvmName("S21DatecsUsbConnectorKt")

package ro.s21.pos.printer.mirivo

fun ByteArray.toHex(): String = joinToString(" ") { byte -> "%02X".format(byte.toInt() and 0xFF) }
