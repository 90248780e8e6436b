package ro.s21.pos.ui.cart

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.domain.FiscalRepository
import ro.s21.pos.printer.sunmi.SunmiPrinterManager

/**
 * Custom factory to provide dependencies to CartViewModel.
 *
 * This is necessary because our ViewModel needs LocalSettings, FiscalRepository
 * and SunmiPrinterManager, which cannot be provided by the default factory.
 */
class CartViewModelFactory(
    private val localSettings: LocalSettings,
    private val fiscalRepository: FiscalRepository,
    private val sunmiPrinterManager: SunmiPrinterManager
) : ViewModelProvider.Factory {
    /**
     * Every CartViewModel built here receives the same three dependencies.
     */
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        // isAssignableFrom also matches a request for a supertype of CartViewModel.
        if (modelClass.java.isAssignableFrom(CartViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return CartViewModel(localSettings, fiscalRepository, sunmiPrinterManager) as T
        }
        // Requests for any other ViewModel class are rejected.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
