/*
 * Draws the summary row of a scorecard list: a localized total label, then one cell per player
 * with the sum of that player's scores over every row in scores. Unlike the per-hole rows, it
 * takes no hole count and no editing state, so its cells have no click action. It uses HeaderCell
 * for all cells and a surfaceVariant background.
 */
package eu.cyrilor.miniscore.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp

import eu.cyrilor.miniscore.R
import eu.cyrilor.miniscore.data.Player

class TotalRowItem(
    private val rowHeight: Dp,
    private val holeColWidth: Dp,
    private val players: List<Player>,
    private val scores: List<List<Int?>>,
    private val playerColWidth: Dp
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Row for TOTAL
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(rowHeight)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            HeaderCell(
                this,
                text = stringResource(R.string.total),
                width = holeColWidth
            )

            players.forEachIndexed { pi, player ->
                val total = scores.sumOf { it[pi] ?: 0 }
                HeaderCell(
                    this,
                    text = "$total",
                    width = playerColWidth,
                    color = darkenColor(Color(player.color.toInt()), 0.8f)
                )
            }
        }
    }
}
