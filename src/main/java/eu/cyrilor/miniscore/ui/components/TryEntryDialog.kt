/*
 * Shows a modal dialog whose tries count lives in one local text state: the text field and the
 * plus button both write to it. Both save buttons parse that text with toIntOrNull and pass the
 * result, which is null when the field is empty, to their callback. The dialog is tinted with the
 * optional color, and its title is drawn black or white depending on how bright that color is.
 */
package eu.cyrilor.miniscore.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Dialog for entering a number of tries.
 * Provides numeric input with keypad, a large "+" button that counts up (capped at maxTries),
 * and two actions:
 * - Save & Close
 * - Save & Next
 */
@Composable
fun TryEntryDialog(
    title: String,
    initialTries: Int?,
    maxTries: Int? = null,
    color: Color? = null,
    onDismiss: () -> Unit,
    onSaveAndNext: (Int?) -> Unit,
    onSaveClose: (Int?) -> Unit
) {
    // Starts empty until the effect below fills it in after the first composition.
    var triesText by remember { mutableStateOf("") }
    // Keyed on title and initialTries, so the text is reset whenever the dialog is shown for a
    // different entry; a null initialTries shows "0".
    LaunchedEffect(title, initialTries) {
        triesText = (initialTries ?: 0).toString()
    }

    val container = color ?: MaterialTheme.colorScheme.surface
    // The title needs a colour that stays readable on whatever container colour was chosen.
    val onContainer = onColorFor(container)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = title, color = onContainer) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                OutlinedTextField(
                    value = triesText,
                    onValueChange = { v -> triesText = v.filter { it.isDigit() } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Tries") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surface,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surface
                    )
                )
                FilledTonalButton(
                    onClick = {
                        val t = (triesText.toIntOrNull() ?: 0) + 1
                        triesText = (maxTries?.let { m -> t.coerceAtMost(m) } ?: t).toString()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(96.dp)
                ) { Text("+") }
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Neither save button calls onDismiss, so closing the dialog is left to the
                // callback.
                Button(
                    onClick = { onSaveClose(triesText.toIntOrNull()) }
                ) { Text("Save & Close") }
                Button(
                    onClick = { onSaveAndNext(triesText.toIntOrNull()) }
                ) { Text("Save & Next") }
            }
        },
        containerColor = container
    )
}

private fun onColorFor(bg: Color): Color {
    // The channels are in 0..1 and the weights sum to 1000, so brightness is also in 0..1; pure
    // green gives 0.587, so the text is black.
    val brightness = (bg.red * 299 + bg.green * 587 + bg.blue * 114) / 1000
    return if (brightness >= 0.5f) Color.Black else Color.White
}
