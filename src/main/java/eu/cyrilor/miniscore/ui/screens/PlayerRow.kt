/*
 * Renders one editable row per player in a lazy list: a number field, a name field, a round colour
 * swatch and a delete button. Each control's callback is a small function object that copies the
 * shared players list, changes one entry and assigns the copy back, so Compose sees a new state
 * value and recomposes. The row reads the player from items but writes by index into players, so
 * an index must address the same player in both lists.
 */
package eu.cyrilor.miniscore.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import eu.cyrilor.miniscore.data.Player

class PlayerRow(
    private val items: List<Player>,
    private val players: MutableState<MutableList<Player>>,
    private val colorPickerFor: MutableState<Int?>,
) : LazyItemContent {

    private class NumberChangeHandler(
        private val player: Player,
        private val players: MutableState<MutableList<Player>>,
        private val index: Int,
    ) : (String) -> Unit {
        override fun invoke(it: String) {
            // Non-digits are stripped before parsing, so "1a2" becomes 12 and a minus sign is
            // dropped. Empty input, or a value too large for Int, gives null from toIntOrNull and
            // so 0.
            val n = it.filter(Char::isDigit).toIntOrNull() ?: 0
            // A fresh list is assigned rather than mutating in place, because reassigning the same
            // list reference would not register as a state change.
            val list = players.value.toMutableList()
            // Copies the player captured when the handler was remembered, not the current list
            // entry, which is why it is keyed on p as well as index.
            list[index] = player.copy(number = n)
            players.value = list
        }
    }

    private class NameChangeHandler(
        private val index: Int,
        private val players: MutableState<MutableList<Player>>,
    ) : (String) -> Unit {
        override fun invoke(it: String) {
            val list = players.value.toMutableList()
            // Reads the current entry at index, so this handler stays correct across edits and
            // only needs index as its remember key.
            list[index] = list[index].copy(name = it)
            players.value = list
        }
    }

    private class ColorPickerOpener(
        private val index: Int,
        private val colorPickerFor: MutableState<Int?>,
    ) : () -> Unit {
        override fun invoke() {
            // Only records which row asked for a colour; this class neither shows a picker nor
            // applies a choice.
            colorPickerFor.value = index
        }
    }

    private class PlayerRemover(
        private val players: MutableState<MutableList<Player>>,
        private val index: Int,
    ) : () -> Unit {
        override fun invoke() {
            // The bounds check turns a stale remover into a no-op, for example when earlier
            // removals have shrunk the list below this index.
            if (index in players.value.indices) {
                players.value = players.value.toMutableList().also { it.removeAt(index) }
            }
        }
    }

    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        val p = items[index]
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val onNumberChange = remember(p, index) { NumberChangeHandler(p, players, index) }
                OutlinedTextField(
                    value = p.number.toString(),
                    onValueChange = onNumberChange,
                    label = numberLabel(),
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                val onNameChange = remember(index) { NameChangeHandler(index, players) }
                OutlinedTextField(
                    value = p.name,
                    onValueChange = onNameChange,
                    label = nameLabel(),
                    modifier = Modifier.weight(3f)
                )
                val onColorClick = remember(index) { ColorPickerOpener(index, colorPickerFor) }
                // p.color is converted to Int and read as a packed ARGB value for the swatch fill.
                Box(
                    Modifier.size(40.dp).background(Color(p.color.toInt()), CircleShape).clickable(onClick = onColorClick)
                )
                val onRemove = remember(index) { PlayerRemover(players, index) }
                IconButton(onClick = onRemove, content = removeIcon())
            }
        }
    }
}

/**
 * Labels and the icon are returned as composable lambdas because the text field and button slots
 * take content functions.
 */
private fun numberLabel(): @Composable () -> Unit = { Text("Number") }

private fun nameLabel(): @Composable () -> Unit = { Text("Name") }

private fun removeIcon(): @Composable () -> Unit = { Icon(Icons.Default.Delete, contentDescription = "Remove") }
