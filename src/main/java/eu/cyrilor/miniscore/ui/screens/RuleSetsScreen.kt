/*
 * Shows the repository's rule sets as a scrollable list and lets the user add, edit and delete
 * them through dialogs. Four remembered state values on the screen decide which dialog is open.
 * RuleSetDialog serves both add and edit and hands its result to the repository. Deletion goes
 * through a confirmation step, and if MiniScoreRepo.deleteRuleSet returns false, a notice saying
 * the set is still in use appears. RuleSetItem draws each row and reports edit and delete taps
 * back to the screen through callbacks.
 */
package eu.cyrilor.miniscore.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import eu.cyrilor.miniscore.R
import eu.cyrilor.miniscore.data.MiniScoreRepo
import eu.cyrilor.miniscore.data.RuleSet

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RuleSetsScreen(onOpenMenu: () -> Unit) {
    // collectAsState without an initial value needs a StateFlow, so the list is available on the
    // first frame and the screen recomposes on every new emission.
    val ruleSets by MiniScoreRepo.ruleSets.collectAsState()
    // A non-null value here opens the edit dialog for that rule set, and setting it back to null
    // closes it.
    var editing by remember { mutableStateOf<RuleSet?>(null) }
    var showAdd by remember { mutableStateOf(false) }
    // Holds the rule set awaiting delete confirmation, so the confirm handler knows which id to
    // remove.
    var deleteConfirm by remember { mutableStateOf<RuleSet?>(null) }
    var deleteBlocked by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = { MenuNavigationIcon(onOpenMenu) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                )
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showAdd = true }) { Text("+") }
        }
    ) { inner ->
        LazyColumn(modifier = Modifier.padding(inner)) {
            // Keying by id keeps each row's composition tied to its rule set when the list
            // changes, so ids must be unique within the list.
            items(ruleSets, key = { it.id }) { rs ->
                RuleSetItem(
                    ruleSet = rs,
                    onEdit = { editing = it },
                    onDelete = { deleteConfirm = rs }
                )
            }
            // Extra bottom space lets the last row scroll clear of the floating add button.
            item { Spacer(modifier = Modifier.height(80.dp)) }
        }
    }

    if (showAdd) {
        // The initial rule set is rebuilt on every recomposition, but the dialog's remembered
        // fields keep whatever the user has typed so far.
        RuleSetDialog(
            initial = RuleSet(name = "", defaultHoles = 18),
            title = stringResource(R.string.add_new_rule_set),
            onDismiss = { showAdd = false },
            onSave = {
                MiniScoreRepo.addRuleSet(it)
                showAdd = false
            }
        )
    }

    // The dialog saves a copy of this rule set, so its other fields, such as its id, are kept and
    // updateRuleSet receives the edited version of the same set.
    editing?.let { rs ->
        RuleSetDialog(
            initial = rs,
            title = stringResource(R.string.edit_game),
            onDismiss = { editing = null },
            onSave = {
                MiniScoreRepo.updateRuleSet(it)
                editing = null
            }
        )
    }

    // The confirm handler closes this dialog first, and only then raises the blocked notice if the
    // repository refused the delete.
    deleteConfirm?.let { rs ->
        AlertDialog(
            onDismissRequest = { deleteConfirm = null },
            confirmButton = {
                TextButton(onClick = {
                    val ok = MiniScoreRepo.deleteRuleSet(rs.id)
                    deleteConfirm = null
                    if (!ok) deleteBlocked = true
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleteConfirm = null }) { Text("Cancel") } },
            title = { Text("Delete rule set?") },
            text = { Text("This cannot be undone. Existing rounds using this rule set will need another if you try to continue playing them.") }
        )
    }

    // Shown only after deleteRuleSet has returned false. Either OK or a dismiss clears it.
    if (deleteBlocked) {
        AlertDialog(
            onDismissRequest = { deleteBlocked = false },
            confirmButton = { TextButton(onClick = { deleteBlocked = false }) { Text("OK") } },
            title = { Text("Cannot delete") },
            text = { Text("This rule set is used by one or more rounds.") }
        )
    }
}

@Composable
private fun RuleSetDialog(
    initial: RuleSet,
    title: String,
    onDismiss: () -> Unit,
    onSave: (RuleSet) -> Unit
) {
    // These fields are seeded once from initial. Because remember has no key, a different initial
    // passed while the dialog stays open does not reset what the user typed.
    var name by remember { mutableStateOf(initial.name) }
    var holes by remember { mutableStateOf(initial.defaultHoles.toString()) }
    // A null limit becomes an empty field, which saving turns back into null.
    var max by remember { mutableStateOf(initial.maxStrokesPerHole?.toString() ?: "") }

    // On save, a blank name becomes "Unnamed". An unparsable holes value falls back to
    // initial.defaultHoles, so a cleared holes field on a new set saves 18. Digits only reach
    // here, so toIntOrNull yields null just for an empty field or one too large for Int, for
    // example "99999999999".
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onSave(
                    initial.copy(
                        name = name.ifBlank { "Unnamed" },
                        defaultHoles = holes.toIntOrNull() ?: initial.defaultHoles,
                        maxStrokesPerHole = max.toIntOrNull()
                    )
                )
            }) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource(R.string.name)) },
                    modifier = Modifier.fillMaxWidth()
                )
                // Non-digit characters, including a minus sign, are stripped, so negative counts
                // cannot be typed, though 0 still can.
                OutlinedTextField(
                    value = holes,
                    onValueChange = { holes = it.filter { c -> c.isDigit() } },
                    label = { Text(stringResource(R.string.number_of_holes)) },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                // Clearing this field stores no stroke limit, because the empty text parses to
                // null on save.
                OutlinedTextField(
                    value = max,
                    onValueChange = { max = it.filter { c -> c.isDigit() } },
                    label = { Text(stringResource(R.string.max_strokes_optional)) },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }
        }
    )
}

/** Name, default holes and max strokes of a rule set, with edit and delete buttons. */
@Composable
private fun RuleSetItem(ruleSet: RuleSet, onEdit: (RuleSet) -> Unit, onDelete: () -> Unit) {
    // A null limit is shown with the ruleset_none text instead of a number.
    val max = ruleSet.maxStrokesPerHole?.toString() ?: stringResource(R.string.ruleset_none)
    ListItem(
        headlineContent = { Text(ruleSet.name) },
        supportingContent = { Text(stringResource(R.string.ruleset_item_subtitle_holes_max, ruleSet.defaultHoles, max)) },
        trailingContent = {
            Row {
                // Passes this row's rule set up, where the screen stores it to open the edit
                // dialog.
                IconButton(onClick = { onEdit(ruleSet) }) {
                    Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.edit))
                }
                // The callback takes no argument because the caller's lambda already captured
                // which rule set this row shows.
                IconButton(onClick = onDelete) {
                    Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.delete))
                }
            }
        }
    )
}
