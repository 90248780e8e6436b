/*
 * Lists the fiscal modes the code can select: OFF or MIRIVO_USB_DIRECT.
 */
package ro.s21.pos.fiscal

enum class FiscalMode {
    OFF,
    MIRIVO_USB_DIRECT
}
