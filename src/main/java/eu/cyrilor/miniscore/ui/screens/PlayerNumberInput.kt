/*
 * A callback that parses typed text into the number of the player at index and publishes a copy of
 * the list with that player replaced.
 */
package eu.cyrilor.miniscore.ui.screens

import androidx.compose.runtime.MutableState
import eu.cyrilor.miniscore.data.Player

private class PlayerNumberInput(
    private val player: Player,
    private val playersState: MutableState<List<Player>>,
    private val index: Int
) : (String) -> Unit {
    override fun invoke(v: String) {
        // When no digits remain, for example with "" or "a", the player's previous number is kept.
        val newNumber = v.filter { it.isDigit() }.toIntOrNull() ?: player.number
        playersState.value = playersState.value.toMutableList().also { list ->
            list[index] = list[index].copy(number = newNumber)
        }
    }
}
