/*
 * Builds an OnlineOrdersViewModel from the dependencies given at construction, ignoring both the
 * requested class and the creation extras.
 */
package ro.s21.pos.ui.online

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.domain.FiscalRepository
import ro.s21.pos.domain.OnlineOrdersRepository
import ro.s21.pos.printer.sunmi.SunmiPrinterManager

class OnlineOrdersViewModelFactory(
    private val repository: OnlineOrdersRepository,
    private val localSettings: LocalSettings,
    private val sunmiPrinterManager: SunmiPrinterManager,
    private val fiscalRepository: FiscalRepository
) : ViewModelProvider.Factory {
    /**
     * The cast to T is unchecked, so every request gets an OnlineOrdersViewModel whatever
     * modelClass names; asking for another type fails only where the caller uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        return OnlineOrdersViewModel(
            repository = repository,
            localSettings = localSettings,
            printer = sunmiPrinterManager,
            fiscalRepository = fiscalRepository
        ) as T
    }
}
