package eu.cyrilor.miniscore.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import eu.cyrilor.miniscore.R
import eu.cyrilor.miniscore.data.MiniScoreRepo

/**
 * The auto-backup switch, and the same file, folder and import actions as Settings.
 */
@Composable
fun BackupScreen(onOpenDrawer: () -> Unit) {
    val autoBackupEnabled by MiniScoreRepo.autoBackupEnabled.collectAsState()
    val (exportLauncher, importLauncher, folderPicker) = rememberBackupLaunchers()
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(stringResource(R.string.backup)) },
            navigationIcon = { MenuNavigationIcon(onOpenDrawer) },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.primary,
                titleContentColor = MaterialTheme.colorScheme.onPrimary,
                navigationIconContentColor = MaterialTheme.colorScheme.onPrimary
            )
        )
    }) { padding ->
        Column(Modifier.padding(padding)) {
            ListItem({ Text(stringResource(R.string.auto_backup)) }, trailingContent = {
                Switch(checked = autoBackupEnabled, onCheckedChange = { MiniScoreRepo.setAutoBackupEnabled(it) })
            })
            ListItem({ Text(stringResource(R.string.export_json)) },
                Modifier.clickable { exportLauncher.launch("miniscore_backup.json") })
            ListItem({ Text(stringResource(R.string.choose_backup_location)) },
                Modifier.clickable { exportLauncher.launch("miniscore_auto_backup.json") })
            ListItem({ Text(stringResource(R.string.choose_backup_folder)) },
                Modifier.clickable { folderPicker.launch(null) })
            ListItem({ Text(stringResource(R.string.import_json)) },
                Modifier.clickable { importLauncher.launch(arrayOf("application/json")) })
        }
    }
}
