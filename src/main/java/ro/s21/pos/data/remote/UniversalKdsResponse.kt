/*
 * Models the reply to both API calls, and every field has a default value.
 */
package ro.s21.pos.data.remote

/**
 * ok and success are separate flags, both false unless set.
 */
data class UniversalKdsResponse(
    val ok: Boolean = false,
    val success: Boolean = false,
    val message: String? = null,
    val role: String? = null,
    val screen: KdsScreenData? = null,
    val orders: List<KdsOrderData> = emptyList(),
    val preparing: List<DisplayOrderData> = emptyList(),
    val ready: List<DisplayOrderData> = emptyList(),
    val synced_at: String? = null
)
