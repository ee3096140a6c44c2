/*
 * Collects a game's title, course, location, scoring mode, hole count and players in one Compose
 * form. On start it either adds a new game to MiniScoreRepo or updates an existing one there, then
 * passes the game's id to onStartGame. All form values live in remembered state inside
 * NewGameScreen, and two launched effects overwrite them from the repository: one from the game
 * being edited, the other, for a new game, from the last game in the games list. The mode menu can
 * create a rule set inline, and a document picker turns a CSV into a game directly, bypassing the
 * form. nextUnusedColor supplies the swatch for each added player.
 */
package eu.cyrilor.miniscore.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import eu.cyrilor.miniscore.data.Game
import eu.cyrilor.miniscore.data.MiniScoreRepo
import eu.cyrilor.miniscore.data.Player
import eu.cyrilor.miniscore.data.RuleSet
import eu.cyrilor.miniscore.ui.components.ColorPickerDialog
import eu.cyrilor.miniscore.util.ExportUtils

/**
 * existingGameId switches the screen between edit and create: it picks the app bar title, the
 * button label, which prefill effect acts, and whether saving calls updateGame or addGame. A null
 * onOpenMenu leaves the navigation slot empty.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun NewGameScreen(
    onStartGame: (String) -> Unit,
    onNavigateBack: () -> Unit,
    existingGameId: String? = null,
    onOpenMenu: (() -> Unit)? = null
) {
    // Used for the toasts and for reading picked documents through the content resolver.
    val context = LocalContext.current
    // Collected as state so the dropdown recomposes with the repository's current list of modes,
    // including one created inline below.
    val ruleSets by MiniScoreRepo.ruleSets.collectAsState()
    
    // A blank title keeps the start button disabled, so the user must type one before saving.
    var title            by remember { mutableStateOf("") }
    // Starts at the first entry; a new list from the repository keeps the choice, so a mode
    // created here stays selected.
    var selectedRuleSet  by remember { mutableStateOf(ruleSets.firstOrNull()) }
    // Starts at the selected mode's default (18 without one); picking a mode in the menu sets it
    // again, while the prefill effects below keep the game's own count.
    var holes            by remember { mutableStateOf(selectedRuleSet?.defaultHoles ?: 18) }
    // Course name and location are optional; a blank value is saved as null and an edited game's
    // null comes back as an empty string.
    var courseName       by remember { mutableStateOf("") }
    var location         by remember { mutableStateOf("") }

    // Two default players for a brand new setup; the new-game effect replaces them whenever a
    // previous game exists. Each player's id is the LazyColumn key for its row.
    var players by remember { mutableStateOf(
        listOf(
            Player(number = 1, name = "Player 1", color = 0xFF90CAF9),
            Player(number = 2, name = "Player 2", color = 0xFFA5D6A7),
        )
    ) }

    // Open state of the mode dropdown, shared by the anchor field's trailing icon and the menu
    // itself.
    var expanded by remember { mutableStateOf(false) }
    // Draft name and maximum for a new mode; both are cleared only after a successful create, so
    // Cancel keeps what was typed for the next time the card opens.
    var newRuleName  by remember { mutableStateOf("") }
    var newRuleMax  by remember { mutableStateOf("") }
    // Adds the inline creator card to the list while true; set from the last dropdown entry.
    var showAddRule by remember { mutableStateOf(false) }
    var colorPickerFor by remember { mutableStateOf<Int?>(null) }  // player index being colored
    // A CSV as exportCsv writes it, from a file or a link that a documents provider serves,
    // becomes a new game whose table opens
    val csvPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Reads the whole document as UTF-8 text; a null stream from the provider leaves text null
        // and ends in the toast below.
        val text = context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
        // The selected mode's id, which may be null, is passed to parseCsv along with the text; a
        // null result from either the read or the parse counts as a failed import.
        val game = text?.let { ExportUtils.parseCsv(context, it, selectedRuleSet?.id) }
        if (game == null) {
            Toast.makeText(context, "Not a score card CSV", Toast.LENGTH_SHORT).show()
        } else {
            // The game is stored before navigating so the screen opened by onStartGame can find it
            // by id.
            MiniScoreRepo.addGame(game)
            onStartGame(game.id)
        }
    }

    // Pre-populate when editing an existing game
    LaunchedEffect(existingGameId) {
        if (existingGameId != null) {
            // An id with no stored game leaves every field at its default values.
            val g = MiniScoreRepo.getGame(existingGameId)
            if (g != null) {
                title = g.title
                // No fallback here, unlike the new-game path: a game whose rule set was deleted
                // leaves selectedRuleSet null, which disables the save button below.
                selectedRuleSet = MiniScoreRepo.ruleSets.value.find { it.id == g.ruleSetId }
                holes = g.holes
                courseName = g.courseName ?: ""
                location = g.location ?: ""
                // Players are taken as stored, ids included, so the edited game keeps its own
                // player entries.
                players = g.players
            }
        }
    }

    // New game: take mode, holes and players (as fresh entries) from the most recent game
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition and does nothing in edit mode, so it never
        // overwrites an edited game's values.
        if (existingGameId == null) {
            // Takes the last element of the repository's games list; with no games at all, the
            // defaults stay.
            val lastGame = MiniScoreRepo.games.value.lastOrNull()
            if (lastGame != null) {
                // If the last game's rule set no longer exists, the first-entry default chosen at
                // start stays selected.
                selectedRuleSet = MiniScoreRepo.ruleSets.value.find { it.id == lastGame.ruleSetId } ?: selectedRuleSet
                // The last game's hole count wins over the mode's default, unlike picking a mode
                // in the menu.
                holes = lastGame.holes
                // Only number, name and color are copied; id and any other Player fields come from
                // the constructor's defaults rather than from the old game.
                players = lastGame.players.map { Player(number = it.number, name = it.name, color = it.color) }
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (existingGameId != null) "Edit Game" else "New Game") },
                navigationIcon = {
                    if (onOpenMenu != null) {
                        // Shown only when a menu callback was supplied.
                        IconButton(onClick = onOpenMenu) {
                            Icon(Icons.Default.Menu, contentDescription = "Menu")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .padding(padding)
                .padding(16.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {

            // ── Game title ────────────────────────────────────────────────
            item {
                // Required field; the save button stays disabled while this is blank.
                Text("Game Title", style = MaterialTheme.typography.labelMedium)
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    placeholder = {
                        Text("e.g. Sunday Round 1", color = Color.Gray)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
            }

            // ── Optional: Course info ─────────────────────────────────────
            item {
                // Both course fields are free text with no validation.
                Text("Course / Location — optional", style = MaterialTheme.typography.labelMedium)
                OutlinedTextField(
                    value = courseName,
                    onValueChange = { courseName = it },
                    placeholder = {
                        Text("Course name, e.g. Lyngby Golf Club", color = Color.Gray)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
            }
            item {
                OutlinedTextField(
                    value = location,
                    onValueChange = { location = it },
                    placeholder = {
                        Text("Location / City, e.g. Copenhagen, Denmark", color = Color.Gray)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
            }

            item {
                Text("Game Mode", style = MaterialTheme.typography.labelMedium)
                // The read-only field below acts as the anchor the menu opens from.
                ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = { expanded = it }
                ) {
                    // Read-only with the PrimaryNotEditable anchor type, so a tap opens the menu
                    // rather than the keyboard; it shows "Select mode" while nothing is selected.
                    OutlinedTextField(
                        value = selectedRuleSet?.name ?: "Select mode",
                        onValueChange = {},
                        readOnly = true,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                        modifier = Modifier
                            .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                            .fillMaxWidth()
                    )
                    // Lists every rule set from the collected flow, followed by the create entry.
                    ExposedDropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false }
                    ) {
                        // Choosing a mode also resets holes to that mode's default, discarding a
                        // chip, custom or prefilled count.
                        ruleSets.forEach { ruleSet ->
                            DropdownMenuItem(
                                text = { Text(ruleSet.name) },
                                onClick = {
                                    selectedRuleSet = ruleSet
                                    holes = ruleSet.defaultHoles
                                    expanded = false
                                }
                            )
                        }
                        // Closes the menu and reveals the inline creator card.
                        DropdownMenuItem(
                            text = { Text("+ Create new mode", fontWeight = FontWeight.Bold) },
                            onClick = { showAddRule = true; expanded = false }
                        )
                    }
                }
            }

            // ── Inline new rule creator ───────────────────────────────────
            if (showAddRule) {
                // This item exists only while showAddRule is true, so cancelling removes the card
                // from the list.
                item {
                    ElevatedCard(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
                        )
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text("New Scoring Mode", fontWeight = FontWeight.Bold)
                            OutlinedTextField(
                                value = newRuleName,
                                onValueChange = { newRuleName = it },
                                label = { Text("Mode name") },
                                placeholder = { Text("e.g. Match Play", color = Color.Gray) },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true
                            )
                            // Only digits are kept, so toIntOrNull fails only for numbers beyond
                            // the Int range; for example, "99999999999" would be saved as a null
                            // maximum.
                            OutlinedTextField(
                                value = newRuleMax,
                                onValueChange = { newRuleMax = it.filter(Char::isDigit) },
                                label = { Text("Score max") },
                                placeholder = { Text("e.g. 1, 9, or 5", color = Color.Gray) },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.End
                            ) {
                                // Hides the card but keeps the drafts.
                                TextButton(onClick = { showAddRule = false }) { Text("Cancel") }
                                Spacer(Modifier.width(8.dp))
                                // Both fields must be non-blank; onClick checks again even though
                                // enabled already guards it.
                                Button(
                                    onClick = {
                                        if (newRuleName.isNotBlank() && newRuleMax.isNotBlank()) {
                                            // The new mode takes the current hole count as its
                                            // default. addRuleSet's return value is what gets
                                            // selected.
                                            val rule = MiniScoreRepo.addRuleSet(
                                                RuleSet(
                                                    name               = newRuleName.trim(),
                                                    maxStrokesPerHole  = newRuleMax.toIntOrNull(),
                                                    defaultHoles       = holes
                                                )
                                            )
                                            // Selecting the returned rule does not change holes,
                                            // unlike picking from the menu.
                                            selectedRuleSet = rule
                                            showAddRule = false
                                            newRuleName = ""
                                            newRuleMax = ""
                                        }
                                    },
                                    enabled = newRuleName.isNotBlank() && newRuleMax.isNotBlank()
                                ) { Text("Create") }
                            }
                        }
                    }
                }
            }

            item {
                Text("Number of Holes", style = MaterialTheme.typography.labelMedium)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Preset counts; a chip is highlighted only when holes equals its value, so a
                    // custom count highlights none of them.
                    listOf(9, 18, 27, 36, 45, 54).forEach { holeCount ->
                        FilterChip(
                            selected = holes == holeCount,
                            onClick = { holes = holeCount },
                            label = { Text("$holeCount") },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
                // The field starts empty while holes is one of the chip values (≤ 54), so chip
                // selection and custom entry don't fight over one value. Input is cut to 3 digits
                // and kept as typed until holes changes; holes takes it only in 55..999, so typing
                // 5 before 56 leaves holes unchanged until a valid value forms. Deleting all text
                // also leaves holes unchanged.
                var customHoles by remember(holes) { mutableStateOf(if (holes <= 54) "" else holes.toString()) }
                // Example: typing "7" stores "7", which is out of range, so holes keeps its value.
                // Typing "72" sets holes to 72, which re-keys the remembered text to "72", the
                // same as typed.
                OutlinedTextField(
                    value = customHoles,
                    onValueChange = { input ->
                        customHoles = input.filter(Char::isDigit).take(3)
                        val value = customHoles.toIntOrNull()
                        if (value != null && value in 55..999) holes = value
                    },
                    label = { Text("Custom hole count") },
                    placeholder = { Text("55+", color = Color.Gray) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    singleLine = true
                )
            }

            // Header for the player rows that follow.
            item {
                Text("Players", style = MaterialTheme.typography.labelMedium)
            }

            // ── Player rows ───────────────────────────────────────────────
            itemsIndexed(players, key = { _, p -> p.id }) { index, player ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Color swatch — tap to open palette picker
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(Color(player.color.toInt()))
                            .clickable { colorPickerFor = index }
                    )
                    Spacer(Modifier.width(8.dp))

                    // Writes the edited name into a copy of the list at this row's index,
                    // replacing the list so Compose sees a new value.
                    OutlinedTextField(
                        value = player.name,
                        onValueChange = { name ->
                            players = players.toMutableList().also {
                                it[index] = player.copy(name = name)
                            }
                        },
                        modifier = Modifier.weight(1f),
                        singleLine = true
                    )

                    // Removes the row and keeps the color picker pointing at the same player. For
                    // example, with the picker on index 3, removing index 1 moves it to 2;
                    // removing the picked row itself closes the picker.
                    IconButton(onClick = {
                        players = players.toMutableList().also { it.removeAt(index) }
                        if (colorPickerFor == index) colorPickerFor = null
                        else if (colorPickerFor != null && colorPickerFor!! > index)
                            colorPickerFor = colorPickerFor!! - 1
                    }) {
                        // The only way to remove a player; the save button stays disabled once
                        // none are left.
                        Icon(Icons.Default.Delete, "Remove", tint = Color.Gray)
                    }
                }
            }

            // ── Add player ────────────────────────────────────────────────
            item {
                TextButton(
                    onClick = {
                        if (players.size >= 10) {
                            Toast.makeText(context, "Maximum 10 players", Toast.LENGTH_SHORT).show()
                        } else {
                            // Numbers continue from the highest in use, not from the count. For
                            // example, players numbered 1 and 3 give a new player 4, named "Player
                            // 4".
                            val newNum = (players.maxOfOrNull { it.number } ?: 0) + 1
                            // Passes every color in use and the current player count, which seeds
                            // the generated hue if the palette runs out.
                            val swatch = nextUnusedColor(players.map { it.color }.toSet(), players.size)
                            players = players + Player(
                                number = newNum,
                                name   = "Player $newNum",
                                color  = swatch
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Icon(Icons.Default.Add, "Add player")
                    Spacer(Modifier.width(6.dp))
                    Text("Add player")
                }
            }

            // ── Import from link ──────────────────────────────────────────
            item {
                // Opens the system document picker filtered to text MIME types; the result goes to
                // csvPicker above.
                OutlinedButton(
                    onClick = { csvPicker.launch(arrayOf("text/*")) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    Icon(Icons.Default.Add, null)
                    Spacer(Modifier.width(6.dp))
                    Text("Import from link / CSV")
                }
            }

            // ── Start / Save button ───────────────────────────────────────
            item {
                // Enabled only with a mode selected, at least one player and a non-blank title.
                Button(
                    onClick = {
                        val game = if (existingGameId != null) {
                            // Edit mode — update existing
                            val existing = MiniScoreRepo.getGame(existingGameId)
                            // If the edited game has vanished from the repository, copy yields
                            // null and the click does nothing. Copying keeps the stored game's id
                            // and any fields not listed here.
                            existing?.copy(
                                title     = title.ifBlank { "Game" },
                                ruleSetId  = selectedRuleSet?.id,
                                holes     = holes,
                                players   = players.toList(),
                                courseName = courseName.ifBlank { null },
                                location   = location.ifBlank { null },
                            )
                        } else {
                            // New game — create
                            Game(
                                title     = title.ifBlank { "Game" },
                                ruleSetId  = selectedRuleSet?.id,
                                holes     = holes,
                                players   = players.toList(),
                                year      = java.util.Calendar.getInstance()
                                    .get(java.util.Calendar.YEAR),
                                courseName = courseName.ifBlank { null },
                                location   = location.ifBlank { null },
                            )
                        }
                        if (game != null) {
                            // Edit mode updates in place; otherwise the new game, stamped with the
                            // current calendar year, is added.
                            if (existingGameId != null) {
                                MiniScoreRepo.updateGame(game)
                            } else {
                                MiniScoreRepo.addGame(game)
                            }
                            // Navigates with the saved game's id in both modes.
                            onStartGame(game.id)
                        }
                    },
                    enabled = selectedRuleSet != null && players.isNotEmpty() && title.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                    shapes = ButtonDefaults.shapes()
                ) {
                    Text(
                        if (existingGameId != null) "Save Changes" else "Start Score Tracking",
                        style = MaterialTheme.typography.titleSmall
                    )
                }
            }
        }

        // ── Color picker dialog ──────────────────────────────────────────
        // Shown when a player's color swatch is tapped
        if (colorPickerFor != null) {
            // The index stays valid because deleting a row either closes the picker or shifts this
            // index down.
            val pIdx = colorPickerFor!!
            val currentColor = Color(players[pIdx].color.toInt())
            // The picker opens on the player's current color; dismissing changes nothing.
            ColorPickerDialog(
                currentColor = currentColor,
                onDismiss = { colorPickerFor = null },
                onColorSelected = { newColor ->
                    players = players.toMutableList().also {
                        // Replaces only the color of the chosen player, leaving name, number and
                        // id as they were.
                        it[pIdx] = it[pIdx].copy(color = newColor.toLong())
                    }
                    colorPickerFor = null
                }
            )
        }
    }
}

// Returns the first palette color not yet in use, otherwise a generated one
fun nextUnusedColor(used: Set<Long>, idx: Int): Long {
    // Ten fixed swatches tried in order; the two default players use the fifth and sixth, so the
    // first swatch goes to the third player.
    val swatches = listOf(
        0xFFEF9A9AL,
        0xFFF48FB1L,
        0xFFCE93D8L,
        0xFFB39DDBL,
        0xFF90CAF9L,
        0xFFA5D6A7L,
        0xFFFFF59DL,
        0xFFFFCC80L,
        0xFF80CBC4L,
        0xFFB0BEC5L
    )
    // Once all ten swatches are taken, a hue is derived from idx with 137.5° steps. For example,
    // idx 3 gives 412.5 mod 360 = 52.5°, at fixed saturation 0.55 and lightness 0.65, converted to
    // an ARGB Long.
    return swatches.firstOrNull { it !in used } ?: Color.hsl(
        hue = (idx * 137.5f) % 360f,
        saturation = 0.55f,
        lightness = 0.65f
    ).toArgb().toLong()
}
