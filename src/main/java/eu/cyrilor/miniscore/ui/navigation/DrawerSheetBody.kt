package eu.cyrilor.miniscore.ui.navigation

import androidx.compose.material3.DrawerState
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import eu.cyrilor.miniscore.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One drawer entry per top-level route; a tap closes the drawer and opens that route.
 */
@Composable
fun DrawerSheetBody(scope: CoroutineScope, drawerState: DrawerState, navController: NavHostController) {
    val current by navController.currentBackStackEntryAsState()
    listOf(
        Routes.Games to R.string.games,
        Routes.RuleSets to R.string.rule_sets,
        Routes.Backup to R.string.backup,
        Routes.Settings to R.string.settings,
    ).forEach { (route, label) ->
        NavigationDrawerItem(
            label = { Text(stringResource(label)) },
            selected = current?.destination?.route == route,
            onClick = {
                scope.launch { drawerState.close() }
                navController.navigate(route) { launchSingleTop = true }
            },
        )
    }
}
