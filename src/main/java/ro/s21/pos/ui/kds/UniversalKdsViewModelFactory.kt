/*
 * Builds UniversalKdsViewModel around the single repository passed to this factory. Any other
 * requested class fails with IllegalArgumentException.
 */
package ro.s21.pos.ui.kds

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass
import ro.s21.pos.domain.UniversalKdsRepository

class UniversalKdsViewModelFactory(
    private val repository: UniversalKdsRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        // The check asks whether the requested class is UniversalKdsViewModel or one of its
        // supertypes, so asking for ViewModel itself also passes.
        if (modelClass.java.isAssignableFrom(UniversalKdsViewModel::class.java)) {
            return UniversalKdsViewModel(repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
