package eu.cyrilor.miniscore.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import eu.cyrilor.miniscore.R
import eu.cyrilor.miniscore.data.Player

/**
 * Renders the add-player button inside a lazy list item.
 */
private class NewGameScreenAddPlayerItem(
    private val ctx: Context,
    private val players: MutableState<List<Player>>,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C256@12707L503,256@12690L748:NewGameScreen.kt#n9zazs")
        // Bit masks on changed decide whether the item can be skipped; it is rendered when
        // parameters may have changed or the composer is not skipping.
        if ((changed and 17) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    534462819,
                    changed,
                    -1,
                    "eu.cyrilor.miniscore.ui.screens.NewGameScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NewGameScreen.kt:256)"
                )
            }
            composer.startReplaceGroup(-1879943701)
            sourceInformation(composer, "CC(remember):NewGameScreen.kt#9igjgp")
            val context: Context = ctx
            val contextChanged: Boolean = composer.changedInstance(context)
            val state: MutableState<List<Player>> = players
            val remembered: Any? = composer.rememberedValue()
            var onClick: Any? = remembered
            // The click handler is rebuilt only when the context instance changes or nothing is
            // remembered yet, so recompositions reuse one lambda.
            if (contextChanged || (remembered === Composer.Empty)) {
                val addPlayer: () -> Unit = { onAddPlayer(context, state) }
                composer.updateRememberedValue(addPlayer)
                onClick = addPlayer
            }
            composer.endReplaceGroup()
            ButtonKt.Button(
                onClick as () -> Unit,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                `ComposableSingletons$NewGameScreenKt`.INSTANCE.`getLambda_16$app_release`(),
                composer,
                805306368,
                510
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

    /**
     * Appends a player with the next unused color and a default name numbered by list size.
     */
    private fun onAddPlayer(context: Context, state: MutableState<List<Player>>) {
        val usedColors = state.value.map { it.color }.toSet()
        val nextColor = nextUnusedColor(usedColors, state.value.size)
        // The name uses size + 1, so with three players the new one is named with 4, even if
        // numbers have gaps.
        val defaultName = context.getString(R.string.default_player_name, state.value.size + 1)
        // Number is one above the current maximum, 1 for an empty list, so it stays unique after
        // removals.
        val newNumber = (state.value.maxOfOrNull { it.number } ?: 0) + 1
        state.value = state.value + Player(number = newNumber, name = defaultName, color = nextColor)
    }
}
