/*
 * Builds the sales destination by getting a SalesViewModel backed by SalesRepository through its
 * factory and rendering SalesScreen, whose back action pops the current entry.
 */
package ro.s21.pos.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ro.s21.pos.domain.SalesRepository
import ro.s21.pos.ui.sales.SalesScreen
import ro.s21.pos.ui.sales.SalesViewModel
import ro.s21.pos.ui.sales.SalesViewModelFactory

internal class AppNavigationSalesRoute(
    private val salesRepository: SalesRepository,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The view model is kept in this back stack entry's store, so recompositions and
        // configuration changes reuse it and do not call the factory again.
        val salesViewModel: SalesViewModel = viewModel(
            factory = SalesViewModelFactory(salesRepository),
        )
        SalesScreen(
            viewModel = salesViewModel,
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}
