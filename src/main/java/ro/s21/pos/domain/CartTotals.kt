package ro.s21.pos.domain

/**
 * This class only stores amounts; it computes and checks nothing between its fields.
 */
data class CartTotals(
    val rawSubtotal: Double,           // Σ valori brute linie
    val lineDiscount: Double,          // Σ reduceri pe linie
    val generalDiscount: Double,       // reducere generală de coș
    val discountTotal: Double,         // reducere totală
    val total: Double,                 // total de încasat
    val vatIncluded: Double,
)
