package eu.cyrilor.miniscore

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import eu.cyrilor.miniscore.data.MiniScoreRepo
import eu.cyrilor.miniscore.ui.navigation.Routes
import eu.cyrilor.miniscore.ui.screens.SettingsScreen
import eu.cyrilor.miniscore.ui.theme.MiniScoreTheme
import kotlinx.coroutines.launch

/**
 * Loads the saved data, then hosts every route in a NavHost inside the navigation drawer.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch { MiniScoreRepo.init(applicationContext) }
        setContent {
            MiniScoreTheme {
                val drawerState = rememberDrawerState(DrawerValue.Closed)
                val scope = rememberCoroutineScope()
                val navController = rememberNavController()
                ModalNavigationDrawer(
                    drawerState = drawerState,
                    drawerContent = { DrawerSheet(scope, drawerState, navController)() },
                ) {
                    NavHost(navController = navController, startDestination = Routes.Games) {
                        composable(Routes.Games) {
                            with(GameListDestination(scope, drawerState, navController)) { invoke(it) }
                        }
                        composable(Routes.NewGame) {
                            with(NewGameDestination(navController, scope, drawerState)) { invoke(it) }
                        }
                        composable(Routes.EditGame) { NewGameDestination(navController, scope, drawerState)(this, it) }
                        composable(Routes.GameTable) { GameTableDestination(navController, scope, drawerState)(this, it) }
                        composable(Routes.RuleSets) { RuleSetsDestination(scope, drawerState)(this, it) }
                        composable(Routes.Backup) { BackupDestination(scope, drawerState)(this, it) }
                        composable(Routes.Settings) {
                            SettingsScreen(
                                onOpenMenu = { scope.launch { drawerState.open() } },
                                onOpenRuleSets = { navController.navigate(Routes.RuleSets) },
                            )
                        }
                    }
                }
            }
        }
    }
}
