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
 * Constructor order differs from the other destinations: the nav controller comes first.
 */
class NewGameDestination(
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        NewGameScreen(
            onStartGame = { gameId ->
                navController.navigate(Routes.gameTable(gameId)) {
                    // Pops back to "games" but keeps it, so Back from the table returns to the
                    // list instead of the new-game form.
                    popUpTo(Routes.Games)
                }
            },
            onNavigateBack = { navController.popBackStack() },
            onOpenMenu = { scope.launch { drawerState.open() } },
        )
    }

    /**
     * The edit-game route: the same screen, filled from the game named by the route's "gameId".
     */
    @JvmName("invokeEditGame")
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
            onStartGame = { gid ->
                navController.navigate(Routes.gameTable(gid))
            },
            onNavigateBack = { navController.popBackStack() },
            existingGameId = gameId,
            onOpenMenu = { scope.launch { drawerState.open() } },
        )
    }
}
