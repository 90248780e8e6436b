/*
 * Keeps each order's fiscal receipt progress in private SharedPreferences so that it survives
 * restarts. Each order ID is hashed into a key prefix, and four separate entries sit under that
 * prefix: state, receipt number, fiscal memory number and update time. get rebuilds an Entry from
 * those entries, using NEW, empty strings and 0 when nothing is stored. mark overwrites the state
 * and keeps the earlier numbers when none are passed. Both methods synchronize on the journal
 * instance.
 */
package ro.s21.pos.printer.mirivo

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

class FiscalPrintJournal(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("mirivo_fiscal_journal", Context.MODE_PRIVATE)

    enum class State {
        NEW, OPENING, OPEN, ITEMS, PAYMENT, CLOSING, PRINTED, CANCELLED, MANUAL_CHECK_REQUIRED
    }

    data class Entry(
        val state: State,
        val receiptNumber: String,
        val fiscalMemoryNumber: String,
        val updatedAt: Long
    )

    @Synchronized
    fun get(orderId: String): Entry {
        val key = key(orderId)
        return Entry(
            state = try {
                // An unknown stored name makes valueOf throw, and that case is read as NEW instead
                // of failing the lookup.
                State.valueOf(preferences.getString("${key}_state", State.NEW.name) ?: State.NEW.name)
            } catch (e: Throwable) {
                State.NEW
            },
            receiptNumber = preferences.getString("${key}_receipt", "") ?: "",
            fiscalMemoryNumber = preferences.getString("${key}_fm", "") ?: "",
            updatedAt = preferences.getLong("${key}_updated", 0L)
        )
    }

    @Synchronized
    fun mark(
        orderId: String,
        state: State,
        receiptNumber: String? = null,
        fiscalMemoryNumber: String? = null
    ) {
        val key = key(orderId)
        // Reading through get first stops null arguments from erasing numbers recorded earlier.
        // apply writes to disk later, but a following get already sees the new values in memory.
        val existing = get(orderId)
        preferences.edit()
            .putString("${key}_state", state.name)
            .putString("${key}_receipt", receiptNumber ?: existing.receiptNumber)
            .putString("${key}_fm", fiscalMemoryNumber ?: existing.fiscalMemoryNumber)
            .putLong("${key}_updated", System.currentTimeMillis())
            .apply()
    }

    private fun key(orderId: String): String {
        // Only the first 16 digest bytes are used, so every key is "order_" followed by 32
        // lowercase hex characters, whatever the order ID's length.
        val digest = MessageDigest.getInstance("SHA-256").digest(orderId.toByteArray(Charsets.UTF_8))
        return "order_" + digest.take(16).joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
