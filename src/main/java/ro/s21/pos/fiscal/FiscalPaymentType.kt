/*
 * Lists the payment kinds a fiscal receipt carries: CASH, CARD or SPLIT.
 */
package ro.s21.pos.fiscal

enum class FiscalPaymentType {
    CASH,
    CARD,
    SPLIT
}
