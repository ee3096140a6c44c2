/*
 * Renders the navigation drawer: each call puts DrawerSheetBody inside a ModalDrawerSheet, passing
 * it the scope, drawer state and nav controller fixed at construction.
 */
package eu.cyrilor.miniscore

import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import eu.cyrilor.miniscore.ui.navigation.DrawerSheetBody
import kotlinx.coroutines.CoroutineScope

class DrawerSheet(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val navController: NavHostController,
) {
    /**
     * As an operator invoke, an instance is called like a composable function.
     */
    @Composable
    operator fun invoke() {
        ModalDrawerSheet {
            DrawerSheetBody(scope, drawerState, navController)
        }
    }
}
