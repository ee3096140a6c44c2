/*
 * Sets the name of the player at index. If the repo returns a color for the new name, that color
 * is applied too, and a fresh list copy is written back.
 */
package eu.cyrilor.miniscore.ui.screens

import androidx.compose.runtime.MutableState
import eu.cyrilor.miniscore.data.MiniScoreRepo
import eu.cyrilor.miniscore.data.Player

private class PlayerNameSetter(
    private val index: Int,
    private val players: MutableState<List<Player>>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        val current: Player = players.value[index]
        val updated: Player = current.copy(name = v)
        val autoColor: Long? = MiniScoreRepo.getColorForName(v)
        var next: Player = updated
        // Without a stored color the player keeps its current one.
        if (autoColor != null) {
            next = next.copy(color = autoColor)
        }
        val copy: MutableList<Player> = players.value.toMutableList()
        copy[index] = next
        players.value = copy
    }
}
