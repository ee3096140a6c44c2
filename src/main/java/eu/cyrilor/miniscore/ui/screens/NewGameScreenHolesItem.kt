/*
 * Shows a digits-only text field that edits the shared holes count for the new game screen. The
 * field keeps its own text, and remember is keyed on the holes value, so any change to holes
 * rebuilds that text from the new number.
 */
package eu.cyrilor.miniscore.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

private class NewGameScreenHolesItem(
    private val holesState: MutableState<Int>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope
    ) {
        // The typed text is kept, so it can be cleared before a new number; holes keeps its
        // value until the text is a number again
        var text by remember(holesState.value) { mutableStateOf(holesState.value.toString()) }
        OutlinedTextField(
            value = text,
            onValueChange = { value ->
                text = value.filter { it.isDigit() }
                val v = text.toIntOrNull()
                holesState.value = v ?: holesState.value
            },
            label = { Text("Number of holes") },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
    }
}
