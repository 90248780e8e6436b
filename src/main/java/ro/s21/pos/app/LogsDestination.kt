/*
 * Adapts LogsScreen to a navigation destination; it receives an animation scope and back stack
 * entry but uses neither.
 */
package ro.s21.pos.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ro.s21.pos.ui.admin.LogsScreen

/** Rută pentru jurnalele salvate; Înapoi revine în stiva de navigare. */
internal class LogsDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Back pops the top entry, returning to whichever route opened the logs.
        LogsScreen(onBack = { navController.popBackStack() })
    }
}
