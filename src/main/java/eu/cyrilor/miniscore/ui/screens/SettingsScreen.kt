/*
 * Draws the settings screen and connects its backup rows to the system document pickers.
 * SettingsScreen collects the auto-backup flag and the last backup file and folder URIs from
 * MiniScoreRepo as Compose state, so the rows redraw whenever the repo changes them. The rows only
 * launch pickers made by rememberBackupLaunchers. Each picker's result callback writes to
 * MiniScoreRepo or ExportUtils, and those writes feed back into the state the screen shows. A
 * cancelled picker returns null and changes nothing.
 */
package eu.cyrilor.miniscore.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import eu.cyrilor.miniscore.data.MiniScoreRepo
import eu.cyrilor.miniscore.util.ExportUtils

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onOpenMenu: () -> Unit, onOpenRuleSets: () -> Unit) {
    // collectAsState subscribes for as long as this composable is shown, and each new repo value
    // triggers a recomposition.
    val autoBackupEnabled by MiniScoreRepo.autoBackupEnabled.collectAsState()
    val currentBackupUri by MiniScoreRepo.backupUri.collectAsState()
    val currentBackupTreeUri by MiniScoreRepo.backupTreeUri.collectAsState()
    // The destructuring order must match the Triple built at the end of rememberBackupLaunchers:
    // export, then import, then folder.
    val (exportLauncher, importLauncher, folderPicker) = rememberBackupLaunchers()
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Settings") },
            navigationIcon = {
                IconButton(onClick = onOpenMenu) {
                    Icon(imageVector = Icons.Filled.Menu, contentDescription = "Menu")
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.primary,
                titleContentColor = MaterialTheme.colorScheme.onPrimary,
                navigationIconContentColor = MaterialTheme.colorScheme.onPrimary
            )
        )
    }) { padding ->
      Column(Modifier.padding(padding)) {
        ListItem({ Text("Rule sets") }, modifier = Modifier
            .clickable { onOpenRuleSets() }, supportingContent = {
            Text("Open the rule browser")
        }, leadingContent = { Icon(Icons.Filled.Menu, contentDescription = "Rule sets") })
        Divider()
        // The name is only the suggested file name in the create-document dialog, and the user may
        // change it.
        ListItem({ Text("Export") }, modifier = Modifier
            .clickable { exportLauncher.launch("miniscore_backup.json") }, supportingContent = {
            Text("Save JSON snapshot to a file")
        })
        // The MIME array limits the picker to files reported as application/json.
        ListItem({ Text("Import") }, modifier = Modifier
            .clickable { importLauncher.launch(arrayOf("application/json")) },
            supportingContent = {
                Text("Restore JSON snapshot from a file")
            })
        Divider()
        // If a folder is set, it wins over a file in the status line. For example, with both URIs
        // set, the row shows "Last folder: …".
        ListItem({ Text("Auto-backup") }, modifier = Modifier
            .clickable { /* no-op: information row */ }, supportingContent = {
            val backupUri = currentBackupUri
            val backupTreeUri = currentBackupTreeUri
            val status = when {
                // takeLast(24) keeps only the last 24 characters, so the end of the URI stays
                // visible. A shorter URI is shown whole.
                !backupTreeUri.isNullOrBlank() -> "Last folder: " + backupTreeUri.takeLast(24)
                !backupUri.isNullOrBlank() -> "Last URI: " + backupUri.takeLast(24)
                else -> "No backup yet"
            }
            Text(status)
        }, trailingContent = {
            AssistChip(onClick = { /* status only */ }, label = { Text(if (autoBackupEnabled) "ON" else "OFF") })
        })
        // This row uses the same launcher as Export, only with another suggested name. Either row
        // therefore records backupUri and updates this row's "Last used" text.
        ListItem({ Text("Backup to file") }, modifier = Modifier
            .clickable { exportLauncher.launch("miniscore_auto_backup.json") }, supportingContent = {
            Text(currentBackupUri?.let { "Last used: ${it.takeLast(24)}" } ?: "Choose location and backup now")
        })
        // Passing null opens the folder picker without a starting location.
        ListItem({ Text("Backup to folder…") }, modifier = Modifier
            .clickable { folderPicker.launch(null) }, supportingContent = {
            Text(currentBackupTreeUri?.let { "Selected: ${it.takeLast(24)}" } ?: "Pick a folder for auto-backups")
        })
      }
    }
}

/**
 * The document pickers behind the backup rows, shared by Settings and Backup: export to a file,
 * import from a file, and pick a folder for auto-backups.
 */
@Composable
fun rememberBackupLaunchers(): Triple<
    ManagedActivityResultLauncher<String, Uri?>,
    ManagedActivityResultLauncher<Array<String>, Uri?>,
    ManagedActivityResultLauncher<Uri?, Uri?>,
> {
    val context = LocalContext.current
    val exportLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/json"),
        onResult = { uri ->
            if (uri != null) {
                // The chosen location is recorded before the snapshot is written to it.
                MiniScoreRepo.setBackupUri(uri.toString())
                ExportUtils.writeJsonToUri(context, uri)
            }
        })
    val importLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri ->
            if (uri != null) {
                // openInputStream can return null, and then the ?. skips the import. use closes
                // the stream even if the import throws.
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    val json = stream.readBytes().toString(Charsets.UTF_8)
                    ExportUtils.importSnapshotJson(context = context, json = json)
                }
            }
        })
    val folderPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree(),
        onResult = { treeUri ->
            if (treeUri != null) {
                val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                // A persistable grant lets the app keep read and write access to the tree after
                // the picker closes and across restarts, so auto-backups can write there later.
                context.contentResolver.takePersistableUriPermission(treeUri, flags)
                MiniScoreRepo.setBackupTreeUri(treeUri.toString())
            }
        }
    )
    // The order here fixes the meaning of each position for callers that destructure the Triple.
    return Triple(exportLauncher, importLauncher, folderPicker)
}
