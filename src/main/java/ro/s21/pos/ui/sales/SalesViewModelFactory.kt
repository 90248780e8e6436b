/*
 * Builds SalesViewModel with the given SalesRepository for a ViewModelProvider; a request for any
 * other class throws.
 */
package ro.s21.pos.ui.sales

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass
import ro.s21.pos.domain.SalesRepository

class SalesViewModelFactory(
    private val salesRepository: SalesRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        // The check also passes for supertypes of SalesViewModel, such as ViewModel itself, which
        // is why the cast below is unchecked.
        if (modelClass.java.isAssignableFrom(SalesViewModel::class.java)) {
            return SalesViewModel(salesRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
