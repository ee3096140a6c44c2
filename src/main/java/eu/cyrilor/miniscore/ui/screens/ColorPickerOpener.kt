/*
 * Opens the color picker for the player at index by storing that index in shared state.
 */
package eu.cyrilor.miniscore.ui.screens

import androidx.compose.runtime.MutableState

private class ColorPickerOpener(
    private val index: Int,
    private val colorPickerFor: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        colorPickerFor.value = index
    }
}
