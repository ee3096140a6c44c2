/*
 * Shows the saved games from MiniScoreRepo and redraws whenever its games list changes, with a
 * hint in place of the list when there are none. Opening, editing and creating games are left to
 * the caller, through callbacks that receive a game's id. A row's delete button only records that
 * id in deleteId. The dialog reads it, and only its confirm button calls MiniScoreRepo.deleteGame.
 * The confirm button, the cancel button and dismissing the dialog all reset deleteId to null,
 * which closes it.
 */
package eu.cyrilor.miniscore.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.cyrilor.miniscore.R
import eu.cyrilor.miniscore.data.Game
import eu.cyrilor.miniscore.data.MiniScoreRepo

@Composable
fun GameListScreen(
    onOpenMenu: () -> Unit,
    onCreateNew: () -> Unit,
    onOpenGame: (String) -> Unit,
    onEditGame: (String) -> Unit,
) {
    // Collected as Compose state, so each new list from the repository recomposes the screen and
    // picks the empty or list branch again.
    val games by MiniScoreRepo.games.collectAsState()
    // Null means no dialog is shown. A non-null value is the id of the game waiting for
    // confirmation, and remember keeps it across recompositions.
    var deleteId by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ScreenTitle() },
                navigationIcon = { MenuNavigationIcon(onOpenMenu) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onCreateNew) { CreateIcon() }
        }
    ) { pad ->
        if (games.isEmpty()) {
            // Shown only when the list is empty. The Scaffold padding keeps the hint below the top
            // bar.
            Column(
                modifier = Modifier
                    .padding(pad)
                    .padding(16.dp)
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Heading of the empty-state message.
                Text(
                    stringResource(id = R.string.no_games),
                    style = MaterialTheme.typography.titleMedium
                )
                // Puts 8 dp between the heading and the line that points to the plus button.
                Spacer(Modifier.height(8.dp))
                // Points to the floating button, which calls onCreateNew.
                Text(stringResource(id = R.string.tap_plus_to_create))
            }
        } else {
            // The Scaffold padding keeps the first row from sitting under the top bar.
            LazyColumn(Modifier.padding(pad)) {
                // Each row reports a delete request by setting deleteId rather than deleting, so
                // nothing is removed until the dialog is confirmed.
                items(games) { game ->
                    GameListItem(game, onOpenGame, onEditGame) { gid -> deleteId = gid }
                }
                // Added once, after every game row.
                item { ListFooter() }
            }
        }
    }

    // Delete confirmation
    deleteId?.let { gid ->
        AlertDialog(
            onDismissRequest = { deleteId = null },
            title = { DeleteTitle() },
            text = { DeleteMessage() },
            confirmButton = {
                TextButton(onClick = { MiniScoreRepo.deleteGame(gid); deleteId = null }) { ConfirmDeleteText() }
            },
            dismissButton = {
                TextButton(onClick = { deleteId = null }) { CancelText() }
            }
        )
    }
}

/**
 * Title text shown in the top bar.
 */
@Composable
private fun ScreenTitle() = Text(stringResource(R.string.games_title))

/** The top bar's menu button, which opens the navigation drawer. */
@Composable
fun MenuNavigationIcon(onOpenMenu: () -> Unit) {
    // Only forwards the click; the drawer itself is opened by the caller.
    IconButton(onClick = onOpenMenu) {
        Icon(Icons.Filled.Menu, contentDescription = stringResource(R.string.menu))
    }
}

/**
 * Icon of the floating button that starts a new game.
 */
@Composable
private fun CreateIcon() = Icon(Icons.Filled.Add, contentDescription = "New game")

/** A tap opens the game; its buttons edit it or ask to delete it. */
@Composable
private fun GameListItem(
    game: Game,
    onOpenGame: (String) -> Unit,
    onEditGame: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // The supporting line joins the hole count, the player names and the course name with bullets.
    // listOfNotNull drops a null course name. For example, 9 holes, players Ann and Bo and no
    // course give "9 holes • Ann, Bo". An empty player list is not null, so it stays as an empty
    // segment between two bullets.
    ListItem(
        headlineContent = { Text(game.title) },
        supportingContent = {
            Text(listOfNotNull("${game.holes} holes", game.players.joinToString { it.name }, game.courseName).joinToString(" • "))
        },
        trailingContent = {
            Row {
                // Passes only the id, so the caller looks up the game itself.
                IconButton(onClick = { onEditGame(game.id) }) {
                    Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.edit))
                }
                // Reports the id to GameListScreen, which opens the confirmation dialog.
                IconButton(onClick = { onDelete(game.id) }) {
                    Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.delete))
                }
            }
        },
        modifier = Modifier.clickable { onOpenGame(game.id) }
    )
}

/** Room under the last row, so the floating button does not cover it. */
@Composable
private fun ListFooter() = Spacer(Modifier.height(80.dp))

/**
 * Title of the delete confirmation dialog.
 */
@Composable
private fun DeleteTitle() = Text(stringResource(R.string.delete_game_q))

/**
 * Body of the dialog, warning that deletion cannot be undone.
 */
@Composable
private fun DeleteMessage() = Text(stringResource(R.string.cannot_undo))

/**
 * Label of the confirm button. It uses the same string as the row's delete icon description.
 */
@Composable
private fun ConfirmDeleteText() = Text(stringResource(R.string.delete))

/**
 * Label of the dismiss button, which only clears deleteId and leaves the game in place.
 */
@Composable
private fun CancelText() = Text(stringResource(R.string.cancel))
