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
            onGameCreated = { gameId ->
                navController.navigate(Routes.gameTable(gameId)) {
                    // Pops back to "games" but keeps it, so Back from the table returns to the
                    // list instead of the new-game form.
                    popUpTo("games")
                }
            },
            onBack = { navController.popBackStack() },
            onOpenDrawer = { scope.launch { drawerState.open() } },
        )
    }
}
