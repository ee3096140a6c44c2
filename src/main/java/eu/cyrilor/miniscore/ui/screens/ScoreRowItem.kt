/*
 * Draws one hole's row of a lazy scorecard list: a cell with the hole number, then one clickable
 * score cell per player. Clicking a cell stores its (hole, player) pair in the shared editing
 * state, so any reader of that state learns which cell to edit. The highlighted cell comes from
 * the whole scores grid, not just this row, so every row agrees on a single highlighted cell.
 */
package eu.cyrilor.miniscore.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import eu.cyrilor.miniscore.data.Player

class ScoreRowItem(
    private val rowHeight: Dp,
    private val holeColWidth: Dp,
    private val players: List<Player>,
    private val scores: List<List<Int?>>,
    private val playerColWidth: Dp,
    private val holes: Int,
    private val editing: MutableState<Pair<Int,Int>?>
) {
    /**
     * The index i is zero-based. Row i reads scores[i], and the label shows i + 1.
     */
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        // Row for hole i
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(rowHeight),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            BodyCell(
                this,
                text = (i + 1).toString(),
                width = holeColWidth
            )

            players.forEachIndexed { pi, player ->
                // Only the first empty cell (hole by hole, player by player) is highlighted
                val isCurrentHole = run {
                    for (h in 0 until holes) {
                        for (p in players.indices) {
                            if (scores[h][p] == null) return@run h == i && p == pi
                        }
                    }
                    false
                }

                // A missing score is shown as "0", the same text as a real zero. Only the
                // highlight on the first empty cell tells them apart.
                BodyCell(
                    this,
                    text = scores[i][pi]?.toString() ?: "0",
                    highlighted = isCurrentHole,
                    width = playerColWidth,
                    color = Color(player.color.toInt()),
                    onClick = { editing.value = Pair(i, pi) }
                )
            }
        }
    }
}
