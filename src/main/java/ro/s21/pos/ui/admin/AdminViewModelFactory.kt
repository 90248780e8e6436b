/*
 * Builds AdminViewModel instances for the lifecycle ViewModelProvider, passing in the settings,
 * repositories and printer manager given to its constructor; a request for any other class throws
 * IllegalArgumentException.
 */
package ro.s21.pos.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.domain.FiscalRepository
import ro.s21.pos.domain.KioskRepository
import ro.s21.pos.printer.sunmi.SunmiPrinterManager

class AdminViewModelFactory(
    private val localSettings: LocalSettings,
    private val kioskRepository: KioskRepository,
    private val fiscalRepository: FiscalRepository,
    private val sunmiPrinterManager: SunmiPrinterManager
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        // isAssignableFrom also accepts a request for a supertype of AdminViewModel, so the
        // unchecked cast to T holds in either case.
        if (modelClass.java.isAssignableFrom(AdminViewModel::class.java)) {
            return AdminViewModel(localSettings, kioskRepository, fiscalRepository, sunmiPrinterManager) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
