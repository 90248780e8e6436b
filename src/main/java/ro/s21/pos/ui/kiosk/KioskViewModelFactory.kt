/*
 * Creates a KioskViewModel from the repository and settings held by this factory, building a new
 * instance on each create call.
 */
package ro.s21.pos.ui.kiosk

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.domain.KioskRepository

/** Provides KioskRepository and LocalSettings to KioskViewModel, for the kiosk and the POS home. */
class KioskViewModelFactory(
    private val kioskRepository: KioskRepository,
    private val localSettings: LocalSettings
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        // The test passes when the requested class is KioskViewModel or a supertype of it, such as
        // ViewModel.
        if (modelClass.java.isAssignableFrom(KioskViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return KioskViewModel(kioskRepository, localSettings) as T
        }
        // Every other class is rejected rather than built.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
