/*
 * Lays out a score table that fills its parent box. A header row holds a hole label and one cell
 * per player, named and tinted in that player's colour, and below it a lazy column lists one score
 * row per hole and then a totals row. Column widths and the row height are worked out once from
 * the box constraints and passed to the header, ScoreRowItem and TotalRowItem so their cells line
 * up.
 */
package eu.cyrilor.miniscore.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.cyrilor.miniscore.R
import eu.cyrilor.miniscore.data.Player

/**
 * Must be invoked with the scope of a BoxWithConstraints, because every size is taken from that
 * scope's maxWidth and maxHeight.
 */
class GameTableBoxContent(private val players: List<Player>, private val holes: Int, private val scores: List<List<Int?>>, private val editing: MutableState<Pair<Int, Int>?>) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Fixed dimensions
        val holeColWidth = 64.dp
        val padding = 8.dp
        // Dynamic player column width
        val totalWidth = scope.maxWidth
        // For example, a 360dp box with 3 players gives each player column (360 - 16 - 64) / 3 ≈
        // 93.3dp; coerceAtLeast(1) stops an empty player list from dividing by zero.
        val playerColWidth = (totalWidth - padding * 2 - holeColWidth) / players.size.coerceAtLeast(1)
        // Row height
        val navBarPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        // The divisor counts the header and totals rows, so 9 holes on 700dp of usable height give
        // 700 / 11 ≈ 63.6dp per row. Above 18 holes it is capped at 20, so further holes scroll
        // rather than shrinking the rows.
        val rowHeight = if (holes > 18) {
            (scope.maxHeight - navBarPadding) / 20
        } else {
            (scope.maxHeight - navBarPadding) / (holes + 2)
        }
        Box(
            modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart
        ) { // Sticky header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(rowHeight)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(horizontal = padding), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
            ) {
                HeaderCell(this, text = stringResource(R.string.hole), width = holeColWidth)
                players.forEach { p ->
                    HeaderCell(this, text = p.name, width = playerColWidth, color = Color(p.color.toInt()))
                }
            }
            // Body scrollable
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = padding, top = rowHeight, end = padding, bottom = navBarPadding
                )
            ) {
                // Each hole row is keyed by its index, so 0 to holes-1, and the row draws the hole at
                // that index.
                items(holes, key = { index -> index }) { index ->
                    with(ScoreRowItem(rowHeight, holeColWidth, players, scores, playerColWidth, holes, editing)) { invoke(index) }
                }
                // A string key cannot clash with the integer keys of the hole rows.
                item(key = "totals") {
                    with(TotalRowItem(rowHeight, holeColWidth, players, scores, playerColWidth)) { invoke() }
                }
            }
        }
    }
}
