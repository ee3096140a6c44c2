/*
 * Adapts the game-list route to GameListScreen by turning its callbacks into actions. Opening the
 * drawer suspends, so it is launched in the held coroutine scope; the other callbacks navigate to
 * the new-game, game-table or edit-game route.
 */
package eu.cyrilor.miniscore

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import eu.cyrilor.miniscore.ui.navigation.Routes
import eu.cyrilor.miniscore.ui.screens.GameListScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class GameListDestination(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val navController: NavHostController,
) {
    /**
     * The receiver and parameter take the same shape as a navigation route's content lambda.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The id passed by the list is built into its route by Routes.gameTable or
        // Routes.editGame.
        GameListScreen(
            onOpenMenu = { scope.launch { drawerState.open() } },
            onCreateNew = { navController.navigate(Routes.NewGame) },
            onOpenGame = { id -> navController.navigate(Routes.gameTable(id)) },
            onEditGame = { id -> navController.navigate(Routes.editGame(id)) },
        )
    }
}
