package ro.s21.pos.util

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** Keeps the app's log lines (shown by the logs screen) and hands each one on to android.util.Log. */
object KioskLogger {
    private const val TAG = "S21POS"
    private const val MAX_LINES = 500

    private val _lines = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = _lines

    fun log(message: String) {
        Log.d(TAG, message)
        val stamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        _lines.update { (it + "$stamp $message").takeLast(MAX_LINES) }
    }
}
