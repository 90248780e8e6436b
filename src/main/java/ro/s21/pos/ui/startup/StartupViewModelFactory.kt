/*
 * Supplies the lifecycle library with startup view models built from four injected dependencies:
 * local settings and the kiosk, fiscal and online-orders repositories. Every instance it creates
 * shares those same four objects.
 */
package ro.s21.pos.ui.startup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.domain.FiscalRepository
import ro.s21.pos.domain.KioskRepository
import ro.s21.pos.domain.OnlineOrdersRepository

class StartupViewModelFactory(
    private val localSettings: LocalSettings,
    private val kioskRepository: KioskRepository,
    private val fiscalRepository: FiscalRepository,
    private val onlineOrdersRepository: OnlineOrdersRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        // The modelClass and extras arguments are not consulted. Each call builds a new
        // StartupViewModel and casts it to T unchecked.
        return StartupViewModel(
            localSettings,
            kioskRepository,
            fiscalRepository,
            onlineOrdersRepository
        ) as T
    }
}
