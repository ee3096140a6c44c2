/*
 * Adapts the game table screen to a navigation destination whose invoke takes the game id from the
 * entry's arguments and renders GameTableScreen with back and drawer callbacks.
 */
package eu.cyrilor.miniscore

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import eu.cyrilor.miniscore.ui.screens.GameTableScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class GameTableDestination(
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing arguments bundle or gameId key returns early, composing nothing.
        val gameId =
            backStackEntry.arguments?.getString("gameId") ?: return
        // Back pops the nav stack; the suspending drawer open runs on the held scope.
        GameTableScreen(
            gameId = gameId,
            onNavigateBack = { navController.popBackStack() },
            onOpenMenu = { scope.launch { drawerState.open() } },
        )
    }
}
