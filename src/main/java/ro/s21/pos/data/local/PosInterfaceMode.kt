/*
 * Layout choice for the POS interface: automatic, compact or expanded.
 */
package ro.s21.pos.data.local

enum class PosInterfaceMode {
    AUTO,
    COMPACT,
    EXPANDED
}
