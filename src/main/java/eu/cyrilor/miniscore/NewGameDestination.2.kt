package eu.cyrilor.miniscore

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import eu.cyrilor.miniscore.ui.navigation.Routes
import eu.cyrilor.miniscore.ui.screens.NewGameScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Adapts the new-game route to NewGameScreen; navigation goes through navController and drawer
 * opening runs in scope.
 */
class NewGameDestination(
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing "gameId" argument renders nothing for this entry rather than showing a screen
        // with no preselection.
        val gameId =
            backStackEntry.arguments?.getString("gameId") ?: return
        NewGameScreen(
            onStart = { gid ->
                navController.navigate(Routes.gameTable(gid))
            },
            onBack = { navController.popBackStack() },
            preselectedGameId = gameId,
            onOpenDrawer = { scope.launch { drawerState.open() } },
        )
    }

}
