/*
 * Maps each preferences snapshot to PosUiSettings made of the product size, the interface mode and
 * the image flag.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PosUiSettingsFlowCollector(
    private val downstream: FlowCollector<PosUiSettings>,
    private val localSettings: LocalSettings
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // valueOf throws on a stored name that matches no constant, and runCatching turns that
        // into MEDIUM; a missing key also ends up as MEDIUM.
        val size = runCatching {
            PosProductSize.valueOf(value[LocalSettings.POS_PRODUCT_SIZE] ?: PosProductSize.MEDIUM.name)
        }.getOrDefault(PosProductSize.MEDIUM)

        // An unknown or missing mode name falls back to AUTO in the same way.
        val mode = runCatching {
            PosInterfaceMode.valueOf(value[LocalSettings.POS_INTERFACE_MODE] ?: PosInterfaceMode.AUTO.name)
        }.getOrDefault(PosInterfaceMode.AUTO)

        // Product images are shown unless the key is stored as false.
        val showImages = value[LocalSettings.POS_SHOW_PRODUCT_IMAGES] ?: true

        downstream.emit(
            PosUiSettings(
                size,
                mode,
                showImages
            )
        )
    }
}
