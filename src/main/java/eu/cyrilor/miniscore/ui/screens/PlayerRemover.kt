/*
 * Removes the player at index by writing back a copy of the list without it. An out-of-range index
 * throws.
 */
package eu.cyrilor.miniscore.ui.screens

import androidx.compose.runtime.MutableState
import eu.cyrilor.miniscore.data.Player

private class PlayerRemover(
    private val players: MutableState<List<Player>>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        val copy: MutableList<Player> = players.value.toMutableList()
        copy.removeAt(index)
        players.value = copy
    }
}
