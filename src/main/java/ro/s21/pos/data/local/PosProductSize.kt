/*
 * Three product size steps used by UI settings, small to large.
 */
package ro.s21.pos.data.local

enum class PosProductSize {
    SMALL,
    MEDIUM,
    LARGE
}
