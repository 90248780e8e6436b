package ro.s21.pos.domain

// CartItem — linie în coș.
data class CartItem(
    val product: Product,
    val quantity: Int,
    val note: String? = null,
    // Reducere procentuală aplicată pe linie, 0–100
    val discountPercent: Double = 0.0,
    // Reducere fixă aplicată pe linie, după procent
    val discountAmount: Double = 0.0,
    // Motiv reducere linie
    val discountReason: String? = null,
    // Canal extern al prețului special sau null
    val externalChannel: String? = null,
    // Prețul unitar original al produsului, dacă există
    val originalUnitPrice: Double? = null
) {
    // Total pe linie FĂRĂ reducerea generală de coș (suma după reducerile de linie).
    val total: Double get() {
        // Worked example: price 10, quantity 3 gives a raw total of 30. A 10% discount brings it
        // to 27, and an amount of 5 brings it to 22.
        val subtotal = rawTotal
        // Percent is clamped to 0–100, so bad input can never raise the price or turn it negative.
        val pct = discountPercent.coerceIn(0.0, 100.0)
        val afterPct = subtotal * (1.0 - pct / 100.0)
        // The fixed amount is taken after the percent, and the result is floored at zero.
        return Money.round((afterPct - discountAmount.coerceAtLeast(0.0)).coerceAtLeast(0.0))
    }

    // Valoarea brută a liniei (cantitate × preț), înaintea oricărei reduceri
    val rawTotal: Double get() = Money.round(product.price * quantity.coerceAtLeast(0))

    // Reducerea aplicată pe linie (diferența față de brut)
    val lineDiscount: Double get() = Money.round((rawTotal - total).coerceAtLeast(0.0))
}
