/*
 * Shows the diagnostics hub and routes its three callbacks: Mirivo and Sunmi diagnostics are
 * pushed onto the back stack, and back pops this screen.
 */
package ro.s21.pos.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ro.s21.pos.ui.diagnostics.DiagnosticsScreen

internal class DiagnosticsDestination(
    private val navController: NavHostController,
) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Keying on navController keeps each lambda's identity across recompositions; the lambdas
        // only change if the controller does.
        val onMirivo = remember(navController) { { navController.navigate(Screen.MirivoDiag.route) } }
        val onSunmi = remember(navController) { { navController.navigate(Screen.SunmiDiag.route) } }
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        DiagnosticsScreen(onMirivo = onMirivo, onSunmi = onSunmi, onBack = onBack)
    }
}
