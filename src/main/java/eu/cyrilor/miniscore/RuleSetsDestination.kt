/*
 * Adapts the rule sets screen to a navigation destination whose invoke renders RuleSetsScreen with
 * a menu callback that opens the shared drawer.
 */
package eu.cyrilor.miniscore

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import eu.cyrilor.miniscore.ui.screens.RuleSetsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RuleSetsDestination(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Opening the drawer suspends during its animation, hence the launch on the held scope.
        RuleSetsScreen(
            onOpenMenu = { scope.launch { drawerState.open() } },
        )
    }
}
