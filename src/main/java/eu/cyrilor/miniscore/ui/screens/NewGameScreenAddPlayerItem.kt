/*
 * Renders the add-player button for a lazy list. On click, it appends a new player to the shared
 * list with a color from nextUnusedColor, a numbered default name and the next player number.
 */
package eu.cyrilor.miniscore.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import eu.cyrilor.miniscore.R
import eu.cyrilor.miniscore.data.Player

private class NewGameScreenAddPlayerItem(
    private val context: Context,
    private val players: MutableState<List<Player>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The click handler is rebuilt only when the context instance changes, so recompositions
        // reuse one lambda.
        val onClick = remember(context) { { onAddPlayer(context, players) } }
        Button(onClick = onClick) { Text(stringResource(R.string.add_player)) }
    }

    private fun onAddPlayer(context: Context, state: MutableState<List<Player>>) {
        val usedColors = state.value.map { it.color }.toSet()
        // The set of colors already in use and the current player count are both passed to choose
        // the new color.
        val nextColor = nextUnusedColor(usedColors, state.value.size)
        // The name uses the count plus one, so with three players it is formatted with 4 even if
        // their numbers have gaps.
        val defaultName = context.getString(R.string.default_player_name, state.value.size + 1)
        // The number comes from the current maximum, not the count: players numbered 1 and 3 give
        // 4, and an empty list gives 1.
        val newNumber = (state.value.maxOfOrNull { it.number } ?: 0) + 1
        state.value = state.value + Player(number = newNumber, name = defaultName, color = nextColor)
    }
}
