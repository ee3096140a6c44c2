/*
 * Opens the held drawer; callers need a coroutine, since opening suspends.
 */
package eu.cyrilor.miniscore

import androidx.compose.material3.DrawerState

class OpenDrawerAction(
    private val drawerState: DrawerState,
) {
    suspend operator fun invoke() {
        drawerState.open()
    }
}
