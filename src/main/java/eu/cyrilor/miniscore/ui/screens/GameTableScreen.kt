/*
 * Shows one game's score table. It finds the game by id in the games list from MiniScoreRepo and
 * draws a top bar with CSV, PDF and plain-text share actions above the table. selectionState is
 * handed to GameTableBoxContent, and whenever it holds a (hole, player) pair, TryEntryDialog opens
 * for that cell. Saving writes through MiniScoreRepo.updateScore, then either clears the selection
 * or moves it to the next cell. HeaderCell and BodyCell size each cell by a fixed width or a row
 * weight, and pick black or white text to contrast with a colored background.
 */
package eu.cyrilor.miniscore.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import eu.cyrilor.miniscore.R
import eu.cyrilor.miniscore.data.MiniScoreRepo
import eu.cyrilor.miniscore.ui.components.TryEntryDialog
import eu.cyrilor.miniscore.util.ExportUtils

@Composable
fun GameTableScreen(gameId: String, onNavigateBack: () -> Unit, onOpenMenu: (() -> Unit)? = null) {
    // collectAsState recomposes the screen whenever the repo emits a new games list, so a score
    // saved with updateScore shows up in the table.
    val games = MiniScoreRepo.games.collectAsState().value
    // The lookup reruns only when the list or the id changes; a null result means no game has this
    // id, which is handled below the top bar.
    val game = remember(games, gameId) { games.find { it.id == gameId } }
    // The pair is (hole index, player index), both zero-based, and null means no dialog is open.
    // The MutableState object itself is passed to the table, while the delegate on the next line
    // reads and writes it here.
    val selectionState = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var selection by selectionState
    val context = LocalContext.current

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TopAppBar(
            title = { Text(game?.title ?: stringResource(R.string.games)) },
            navigationIcon = {
                if (onOpenMenu != null) {
                    IconButton(onClick = onOpenMenu) { Icon(Icons.Filled.Menu, contentDescription = stringResource(R.string.menu)) }
                }
            },
            actions = {
                if (game != null) {
                    // Keyed on context and game so the lambda captures the current game data; when
                    // the export returns no uri, nothing is shared.
                    val onExportCsv = remember(context, game) {
                        {
                            val uri = ExportUtils.exportCsv(context, game)
                            if (uri != null) ExportUtils.shareUri(context, uri, "text/csv", context.getString(R.string.export_csv))
                        }
                    }
                    IconButton(onClick = onExportCsv) { Icon(Icons.Filled.Download, contentDescription = stringResource(R.string.export_csv)) }
                    val onExportPdf = remember(context, game) {
                        {
                            val uri = ExportUtils.exportPdf(context, game)
                            if (uri != null) ExportUtils.shareUri(context, uri, "application/pdf", context.getString(R.string.export_pdf))
                        }
                    }
                    IconButton(onClick = onExportPdf) { Icon(Icons.Filled.PictureAsPdf, contentDescription = stringResource(R.string.export_pdf)) }
                    val onShare = remember(context, game) {
                        { ExportUtils.sharePlainText(context, game) }
                    }
                    IconButton(onClick = onShare) { Icon(Icons.Filled.Share, contentDescription = stringResource(R.string.share_text)) }
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.primary,
                titleContentColor = MaterialTheme.colorScheme.onPrimary,
                navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
            )
        )
        // The top bar is already drawn, so the menu button stays usable when the game is missing.
        // Column is inline, so this return leaves GameTableScreen itself.
        if (game == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.game_not_found))
            }
            return
        }

        val players = game.players
        val holes = game.holes
        val scores = game.scores

        BoxWithConstraints(Modifier.fillMaxSize()) {
            // GameTableBoxContent returns a function, which is invoked here with this, the
            // BoxWithConstraints scope.
            GameTableBoxContent(players, holes, scores, selectionState)(this)
        }

        // Copying the delegated value into a local val allows the null check and destructuring on
        // a stable value.
        val sel = selection
        if (sel != null) {
            val (hole, playerIdx) = sel
            // Scores are indexed by hole first, then by player.
            val current = game.scores[hole][playerIdx]
            // For hole index 0 and a player named Ann, this gives "Hole 1 • Ann".
            val holeLabel = "Hole ${hole + 1} \u2022 ${players[playerIdx].name}"
            // ruleSets is read through value rather than collected. maxStrokes is null when no
            // rule set has the game's ruleSetId.
            val ruleSet = MiniScoreRepo.ruleSets.value.find { it.id == game.ruleSetId }
            val maxStrokes = ruleSet?.maxStrokesPerHole
            // The stored color is converted with toInt for the Color(Int) constructor, which reads
            // it as packed ARGB.
            val playerColor = Color(players[playerIdx].color.toInt())
            val onDismiss = remember { { selection = null } }
            val onSaveAndNext = remember(game, hole, playerIdx, players, holes) {
                { value: Int? ->
                    MiniScoreRepo.updateScore(game.id, hole, playerIdx, value)
                    // Walks players first, then holes. With 3 players and 18 holes, saving hole 4,
                    // player 2 moves to hole 5, player 0, and saving hole 4, player 0 moves to
                    // hole 4, player 1. coerceAtMost keeps nextHole within the last hole index.
                    val nextPlayer = if (playerIdx < players.lastIndex) playerIdx + 1 else 0
                    val nextHole = if (playerIdx < players.lastIndex) hole else (hole + 1).coerceAtMost(holes - 1)
                    // The last player on the last hole has no next cell, so the dialog closes
                    // instead of wrapping around.
                    if (hole == holes - 1 && playerIdx == players.lastIndex) selection = null else selection = nextHole to nextPlayer
                }
            }
            // Saves the value and closes the dialog without moving to another cell.
            val onSave = remember(game, hole, playerIdx) {
                { value: Int? ->
                    MiniScoreRepo.updateScore(game.id, hole, playerIdx, value)
                    selection = null
                }
            }
            TryEntryDialog(
                title = holeLabel,
                initialTries = current,
                maxTries = maxStrokes,
                color = playerColor,
                onDismiss = onDismiss,
                onSaveAndNext = onSaveAndNext,
                onSaveClose = onSave,
            )
        }
    }
}

@Composable
fun HeaderCell(scope: RowScope, text: String, weight: Float? = null, width: Dp? = null, color: Color? = null) {
    // When both are given, width wins over weight. weight exists only in RowScope, which is why
    // the caller passes its scope.
    val baseMod = when {
        width != null -> Modifier.width(width)
        weight != null -> with(scope) { Modifier.weight(weight) }
        else -> Modifier
    }
    // With no background color, fg stays null and Text uses the surface's default content color.
    val fg = color?.let { chooseOnColor(it) }
    Surface(color = color ?: MaterialTheme.colorScheme.surface, tonalElevation = 2.dp) {
        Box(baseMod.padding(8.dp), contentAlignment = Alignment.CenterStart) {
            if (fg != null) Text(text, color = fg, fontWeight = FontWeight.Bold) else Text(text, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun BodyCell(
    scope: RowScope,
    text: String,
    weight: Float? = null,
    width: Dp? = null,
    onClick: (() -> Unit)? = null,
    color: Color? = null,
    highlighted: Boolean = false,
) {
    val baseMod = when {
        width != null -> Modifier.width(width)
        weight != null -> with(scope) { Modifier.weight(weight) }
        else -> Modifier
    }
    val fg = color?.let { chooseOnColor(it) }
    // The !! below runs only when highlighted is true, and in that case this value is non-null.
    val chosenBorderColor = if (highlighted) SolidColor(MaterialTheme.colorScheme.onSurface) else null
    Surface(color = color ?: MaterialTheme.colorScheme.surface,
        border = if (highlighted) BorderStroke(2.dp, chosenBorderColor!!) else null) {
        var mod = baseMod.padding(8.dp)
        if (onClick != null) {
            // Remembered per onClick so the clickable modifier gets a stable handler across
            // recompositions.
            val handler = remember(onClick) { { onClick() } }
            mod = mod.clickable(onClick = handler)
        }
        Box(mod, contentAlignment = Alignment.CenterStart) {
            if (fg != null) Text(text, color = fg) else Text(text)
        }
    }
}

/**
 * Color components are floats in 0..1. Pure red gives 0.299, so the text is white; yellow gives
 * 0.886, so the text is black.
 */
private fun chooseOnColor(bg: Color): Color {
    // Perceived brightness of the background (alpha ignored)
    val lum = (bg.red * 299 + bg.green * 587 + bg.blue * 114) / 1000
    return if (lum >= 0.5f) Color.Black else Color.White
}

fun darkenColor(color: Color, factor: Float = 0.8f): Color {
    // The factor is clamped, so 1 leaves the color unchanged, 0 gives black, and alpha is kept.
    // With the default 0.8, a red component of 0.5 becomes 0.4.
    val f = factor.coerceIn(0f, 1f)
    return Color(red = color.red * f, green = color.green * f, blue = color.blue * f, alpha = color.alpha)
}
