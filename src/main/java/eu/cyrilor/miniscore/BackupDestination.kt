/*
 * Adapts the backup screen to a navigation destination whose invoke renders BackupScreen with a
 * callback that opens the shared drawer.
 */
package eu.cyrilor.miniscore

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import eu.cyrilor.miniscore.ui.screens.BackupScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class BackupDestination(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // DrawerState.open suspends while animating, so the callback launches it on the held
        // scope.
        BackupScreen(
            onOpenDrawer = { scope.launch { drawerState.open() } },
        )
    }
}
