/*
 * Creates PairingViewModel with the given repository when the lifecycle ViewModel provider asks
 * for one.
 */
package ro.s21.pos.ui.pairing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

import ro.s21.pos.domain.KioskRepository

class PairingViewModelFactory(
    private val repository: KioskRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        // Passes when the requested class is PairingViewModel or one of its supertypes, such as
        // ViewModel; any other class throws.
        if (modelClass.java.isAssignableFrom(PairingViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return PairingViewModel(repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
