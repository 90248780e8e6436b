package ro.s21.pos.ui.online

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.domain.FiscalRepository
import ro.s21.pos.domain.OnlineOrdersRepository
import ro.s21.pos.printer.sunmi.SunmiPrinterManager

class OnlineOrdersViewModelFactory(
    private val onlineOrdersRepository: OnlineOrdersRepository,
    private val localSettings: LocalSettings,
    private val printer: SunmiPrinterManager,
    private val fiscalRepository: FiscalRepository
) : ViewModelProvider.Factory {
    /**
     * modelClass is ignored and OnlineOrdersViewModel is always built. Only request that type from
     * this factory, because any other type fails when the caller uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return OnlineOrdersViewModel(
            onlineOrdersRepository = onlineOrdersRepository,
            localSettings = localSettings,
            printer = printer,
            fiscalRepository = fiscalRepository
        ) as T
    }
}
