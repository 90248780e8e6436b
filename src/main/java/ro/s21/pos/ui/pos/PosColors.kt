package ro.s21.pos.ui.pos

import androidx.compose.ui.graphics.Color
import java.util.Locale

/** The POS screens' light palette, shared by the admin, cart, sales and online-order screens. */
val posBackground = Color(0xFFEFF4F8)
val posNavy = Color(0xFF0B2239)
val posNavyCard = Color(0xFF12304D)
val posCyan = Color(0xFF0099C2)
val posGreen = Color(0xFF16A34A)
val posOrange = Color(0xFFFF8A00)
val posBlue = Color(0xFF1677FF)

fun money(value: Double): String = String.format(Locale("ro", "RO"), "%.2f lei", value)
