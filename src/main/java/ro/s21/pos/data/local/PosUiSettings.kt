/*
 * UI preferences defaulting to medium products, automatic layout and shown images.
 */
package ro.s21.pos.data.local

data class PosUiSettings(
    val productSize: PosProductSize = PosProductSize.MEDIUM,
    val interfaceMode: PosInterfaceMode = PosInterfaceMode.AUTO,
    val showProductImages: Boolean = true
)
