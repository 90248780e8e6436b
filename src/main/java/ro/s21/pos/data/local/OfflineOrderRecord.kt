/*
 * Immutable record of a locally stored order: its request, attempt count, last error, optional
 * fiscal result and a sync-ready flag, all defaulting empty.
 */
package ro.s21.pos.data.local

import ro.s21.pos.data.remote.FiscalResultRequest
import ro.s21.pos.data.remote.OrderRequest

data class OfflineOrderRecord(
    val localOrderId: Int,
    val orderNumber: String,
    val createdAt: String,
    val request: OrderRequest,
    val attempts: Int = 0,
    val lastError: String? = null,
    val fiscalResult: FiscalResultRequest? = null,
    val readyToSync: Boolean = false
)
