/*
 * A lazy-list item that shows a form for defining a new rule set: a name field, a digits-only max
 * score field, and Save and Cancel buttons. Every value it reads or writes is a MutableState
 * handed in by the enclosing screen, so typing writes straight through to that screen and
 * recomposes it. Save builds a RuleSet from the name, the max and the current holes count, passes
 * it to MiniScoreRepo.addRuleSet, selects it, hides the form and clears both fields. Cancel only
 * hides the form.
 */
package eu.cyrilor.miniscore.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import eu.cyrilor.miniscore.data.MiniScoreRepo
import eu.cyrilor.miniscore.data.RuleSet

/**
 * The caller owns these five states and reads the selected rule set and the form's visibility back
 * after Save.
 */
private class NewGameScreenAddRuleItem(
    private val ruleNameState: MutableState<String>,
    private val ruleMaxState: MutableState<String>,
    private val holesState: MutableState<Int>,
    private val selectedRuleSetState: MutableState<RuleSet>,
    private val showAddRuleState: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = ruleNameState.value,
                onValueChange = { 
                    ruleNameState.value = it
                },
                label = { Text("Rule name") },
                modifier = Modifier.fillMaxWidth()
            )
            // Non-digits are dropped on each edit, so pasting "1a2" stores "12". An empty field
            // stays "" and becomes a null max on Save.
            OutlinedTextField(
                value = ruleMaxState.value,
                onValueChange = { value ->
                    ruleMaxState.value = value.filter { it.isDigit() }
                },
                label = { Text("Max score (optional)") },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Example: a blank name and an empty max give a RuleSet named "Custom Rule" with
                // maxStrokesPerHole null and defaultHoles taken from holesState. The fields are
                // cleared only after the RuleSet is built from them, so the next opening of the
                // form starts empty.
                Button(onClick = {
                    val ruleSet = RuleSet(name = ruleNameState.value.ifBlank { "Custom Rule" }, maxStrokesPerHole = ruleMaxState.value.toIntOrNull(), defaultHoles = holesState.value)
                    // Add the rule to the repository
                    MiniScoreRepo.addRuleSet(ruleSet)
                    selectedRuleSetState.value = ruleSet
                    showAddRuleState.value = false
                    ruleNameState.value = ""
                    ruleMaxState.value = ""
                }) { Text("Save rule") }
                // Cancel leaves the typed name and max in their states, so reopening the form
                // shows them again.
                Button(onClick = { showAddRuleState.value = false }) { Text("Cancel") }
            }
        }
    }
}
