/*
 * Applies a color chosen in the picker to the player at idx, records it against that player's
 * name, and then closes the picker.
 */
package eu.cyrilor.miniscore.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import eu.cyrilor.miniscore.data.MiniScoreRepo
import eu.cyrilor.miniscore.data.Player

private class ColorPickedHandler(
    private val idx: Int,
    private val players: MutableState<List<Player>>,
    private val colorPickerFor: MutableState<Int?>,
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        val c: Long = color.toArgb().toLong()
        val name: String = players.value[idx].name
        // A new list is built and assigned, so the state receives a different value and the old
        // list is left as it was.
        val copy: MutableList<Player> = players.value.toMutableList()
        copy[idx] = copy[idx].copy(color = c)
        players.value = copy
        // Blank names get no remembered color.
        if (name.isNotBlank()) {
            MiniScoreRepo.rememberColorForName(name, c)
        }
        colorPickerFor.value = null
    }
}
