package eu.cyrilor.miniscore.data

import android.content.Context
import android.net.Uri
import eu.cyrilor.miniscore.util.ExportUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable

/**
 * All state lives in StateFlows. Every mutator replaces the value with a new collection so
 * collectors see the change, then saves asynchronously.
 */
object MiniScoreRepo {

    private var appContext: Context? = null
    // One save at a time, in the order they were launched, so the newest snapshot is written last
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    // Default rule sets; replaced by saved ones in init() if any exist
    private val defaultRuleSets = listOf(
        RuleSet(name = "Default 18 (no limit)", maxStrokesPerHole = null, defaultHoles = 18),
        RuleSet(name = "Max 7 strokes", maxStrokesPerHole = 7, defaultHoles = 18),
        RuleSet(name = "Kids 12 holes", maxStrokesPerHole = 6, defaultHoles = 12)
    )

    private val _ruleSets = MutableStateFlow(defaultRuleSets)
    val ruleSets = _ruleSets.asStateFlow()

    private val _games = MutableStateFlow<List<Game>>(emptyList())
    val games = _games.asStateFlow()

    // --- Name → color memory (persisted separately) ---
    private val _nameColors = MutableStateFlow<Map<String, Long>>(emptyMap()) // name → ARGB Long
    val nameColors = _nameColors.asStateFlow()

    // --- Auto-backup config (persisted separately) ---
    private val _autoBackupEnabled = MutableStateFlow(false)
    val autoBackupEnabled = _autoBackupEnabled.asStateFlow()

    private val _backupUri = MutableStateFlow<String?>(null)    // single-file mode
    val backupUri = _backupUri.asStateFlow()

    private val _backupTreeUri = MutableStateFlow<String?>(null) // tree mode
    val backupTreeUri = _backupTreeUri.asStateFlow()

    /** Call once at app startup */
    suspend fun init(context: Context) {
        appContext = context.applicationContext
        val (savedRuleSets, savedGames) = MiniScorePersistence.load(context)
        // An empty saved list keeps the defaults, so deleting every rule set does not survive a
        // restart.
        if (savedRuleSets.isNotEmpty()) _ruleSets.value = savedRuleSets
        if (savedGames.isNotEmpty()) _games.value = savedGames

        _nameColors.value = MiniScorePersistence.loadNameColors(context)

        // Restore auto-backup config
        val (enabled, uri, treeUri) = MiniScorePersistence.loadAutoBackup(context)
        _autoBackupEnabled.value = enabled
        _backupUri.value = uri
        _backupTreeUri.value = treeUri
    }

    /**
     * The lists are read now, on the caller's thread, so the save gets a consistent pair. Name
     * colors, though, are read later inside the coroutine. Saves run on the IO dispatcher one at a
     * time, in launch order, so an older snapshot is never written after a newer one. Before init()
     * this returns without saving.
     */
    private fun persistAsync() {
        val ctx = appContext ?: return
        val rs = _ruleSets.value
        val gs = _games.value
        // SupervisorJob keeps one failed save from cancelling the scope, so later saves still run.
        scope.launch {
            MiniScorePersistence.save(ctx, rs, gs)
            // also store name colors
            MiniScorePersistence.saveNameColors(ctx, _nameColors.value)
            // Auto-backup: the folder wins over the single backup file when both are set
            if (_autoBackupEnabled.value) {
                val tree = _backupTreeUri.value
                val file = _backupUri.value
                if (tree != null) ExportUtils.writeJsonToTree(ctx, Uri.parse(tree))
                else if (file != null) ExportUtils.writeJsonToUri(ctx, Uri.parse(file))
            }
        }
    }

    // RuleSets
    fun addRuleSet(ruleSet: RuleSet): RuleSet {
        _ruleSets.value = _ruleSets.value + ruleSet
        persistAsync()
        return ruleSet
    }

    fun updateRuleSet(updated: RuleSet) {
        _ruleSets.value = _ruleSets.value.map { if (it.id == updated.id) updated else it }
        persistAsync()
    }

    /** Returns true if deleted; false if any game references this rule set */
    fun deleteRuleSet(ruleSetId: String): Boolean {
        // A rule set still referenced by a game is never removed, so games never point at a
        // missing rule set. The id is not checked for existence: an unknown id returns true and
        // still triggers a save.
        val inUse = _games.value.any { it.ruleSetId == ruleSetId }
        if (inUse) return false
        _ruleSets.value = _ruleSets.value.filterNot { it.id == ruleSetId }
        persistAsync()
        return true
    }

    // Games
    fun createGame(
        title: String,
        ruleSetId: String,
        holes: Int,
        players: List<Player>,
        courseName: String? = null,
        location: String? = null,
        note: String? = null
    ): Game {
        // The matrix is holes rows by players.size columns, all null. For example, 18 holes and 3
        // players gives 18 lists of 3 nulls.
        val matrix = MutableList(holes) { MutableList<Int?>(players.size) { null } }
        // The fallback number is the current game count plus one. After deletions it can repeat an
        // existing title.
        val safeTitle = if (title.isBlank()) "Game ${_games.value.size + 1}" else title
        return addGame(
            Game(
                title = safeTitle,
                ruleSetId = ruleSetId,
                holes = holes,
                players = players,
                scores = matrix,
                courseName = courseName,
                location = location,
                note = note
            )
        )
    }

    /** Adds the game as given, id included. */
    fun addGame(game: Game): Game {
        _games.value = _games.value + game

        // Make sure known players have their current color remembered
        val updated = _nameColors.value.toMutableMap()
        // Blank names are skipped. When two players share a name, the last one's color wins.
        game.players.forEach { p -> if (p.name.isNotBlank()) updated[p.name] = p.color }
        _nameColors.value = updated

        persistAsync()
        return game
    }

    // Scores
    fun updateScore(gameId: String, holeIndex: Int, playerIndex: Int, strokes: Int?) {
        // A holeIndex or playerIndex outside the matrix throws IndexOutOfBoundsException. Rows
        // other than holeIndex are shared with the old game, not copied.
        _games.value = _games.value.map { g ->
            if (g.id != gameId) return@map g
            val newScores = g.scores.mapIndexed { hIdx, row ->
                if (hIdx == holeIndex) row.toMutableList().also { it[playerIndex] = strokes } else row
            }
            g.copy(scores = newScores)
        }

        // Keep names & colors synced with the game's players
        _games.value.find { it.id == gameId }?.let { g ->
            val updated = _nameColors.value.toMutableMap()
            g.players.forEach { p -> if (p.name.isNotBlank()) updated[p.name] = p.color }
            _nameColors.value = updated
        }
        persistAsync()
    }

    /**
     * Update an existing game's metadata & roster while preserving existing scores.
     * - Holes count grows/shrinks: lower holes are kept; new holes start empty.
     * - Scores follow their player's id (removed player=dropped column, new player=empty column)
     */
    fun updateGame(
        gameId: String,
        title: String,
        ruleSetId: String,
        holes: Int,
        players: List<Player>,
        courseName: String? = null,
        location: String? = null,
        note: String? = null
    ) {
        // Scores are kept by player identity: old cell [h][old column of player p] moves to new
        // [h][p]. Removing a player from the middle drops only that player's column. Example: 9
        // holes to 12 holes keeps rows 0-8 and adds rows 9-11 as null.
        _games.value = _games.value.map { g ->
            if (g.id != gameId) return@map g

            // Build new matrix: preserve existing rows/cols where possible
            val oldColumns = players.map { p -> g.players.indexOfFirst { it.id == p.id } }
            val newScores: List<MutableList<Int?>> = List(holes) { hIdx ->
                List(players.size) { pIdx ->
                    // If we can find the same hole and player in the old matrix, copy; else null
                    val fromHole = if (hIdx < g.scores.size) hIdx else -1
                    val fromPlayer = oldColumns[pIdx]
                    if (fromHole >= 0 && fromPlayer >= 0) g.scores[fromHole][fromPlayer] else null
                }.toMutableList()
            }

            // A blank title keeps the old one. The other optional fields are replaced as given, so
            // passing null clears them.
            g.copy(
                title = if (title.isBlank()) g.title else title,
                ruleSetId = ruleSetId,
                holes = holes,
                players = players,
                scores = newScores,
                courseName = courseName,
                location = location,
                note = note
            )
        }
        persistAsync()
    }

    fun updateGame(game: Game) = updateGame(
        game.id, game.title, game.ruleSetId.orEmpty(), game.holes, game.players,
        game.courseName, game.location, game.note
    )

    fun deleteGame(gameId: String) {
        _games.value = _games.value.filterNot { it.id == gameId }
        persistAsync()
    }

    fun getGame(id: String): Game? = _games.value.firstOrNull { it.id == id }

    // --- Backup/restore helpers ---

    @Serializable
    data class Snapshot(
        val ruleSets: List<RuleSet>,
        val games: List<Game>,
        val nameColors: Map<String, Long>
    )

    fun exportSnapshot(): Snapshot =
        Snapshot(_ruleSets.value, _games.value, _nameColors.value)

    /**
     * This replaces all state wholesale. Auto-backup settings are not part of the snapshot and
     * stay unchanged.
     */
    fun importSnapshot(s: Snapshot) {
        _ruleSets.value = s.ruleSets
        _games.value = s.games
        _nameColors.value = s.nameColors
        persistAsync()
    }

    // --- Name → color helpers ---

    fun getColorForName(name: String): Long? = _nameColors.value[name]

    fun rememberColorForName(name: String, color: Long) {
        if (name.isBlank()) return
        val updated = _nameColors.value.toMutableMap()
        updated[name] = color
        _nameColors.value = updated
        persistAsync()
    }

    // --- Auto-backup config mutators ---

    fun setAutoBackupEnabled(enabled: Boolean) {
        _autoBackupEnabled.value = enabled
        val ctx = appContext ?: return
        // The save reads the current values of all three flows, so it stores the full config
        // rather than just the field that changed.
        scope.launch {
            MiniScorePersistence.saveAutoBackup(
                context = ctx,
                enabled = _autoBackupEnabled.value,
                uri = _backupUri.value,
                treeUri = _backupTreeUri.value
            )
        }
    }

    fun setBackupUri(uri: String?) {
        _backupUri.value = uri
        val ctx = appContext ?: return
        scope.launch {
            MiniScorePersistence.saveAutoBackup(
                context = ctx,
                enabled = _autoBackupEnabled.value,
                uri = _backupUri.value,
                treeUri = _backupTreeUri.value
            )
        }
    }

    fun setBackupTreeUri(uri: String?) {
        _backupTreeUri.value = uri
        val ctx = appContext ?: return
        scope.launch {
            MiniScorePersistence.saveAutoBackup(
                context = ctx,
                enabled = _autoBackupEnabled.value,
                uri = _backupUri.value,
                treeUri = _backupTreeUri.value
            )
        }
    }
}
