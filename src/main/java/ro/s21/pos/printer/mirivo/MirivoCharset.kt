/*
 * Shared windows-1250 charset that MirivoV2Codec uses for frame payloads.
 */
@file:JvmName("DatecsV2CodecKt")

package ro.s21.pos.printer.mirivo

import java.nio.charset.Charset

internal val MIRIVO_CP1250: Charset = Charset.forName("windows-1250")
