/*
 * Stores rule sets, games, name-to-color pairs and auto-backup settings in one Preferences
 * DataStore, keeping each list as a JSON string under its own key. Each load takes one snapshot
 * with first() and decodes it. Each save encodes first, then writes in a single edit. Missing keys
 * come back as empty lists or maps, false or null.
 */
package eu.cyrilor.miniscore.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The delegate gives one store for this name, and every function below reads and writes through
 * it.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "miniscore")

object Keys {
  val RULESETS = stringPreferencesKey("rulesets_json")
  val GAMES = stringPreferencesKey("games_json")
}

object MiniScorePersistence {
  /**
   * ignoreUnknownKeys lets stored JSON with extra fields still decode, and encodeDefaults writes
   * default-valued properties as well.
   */
  private val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
  }

  suspend fun load(context: Context): Pair<List<RuleSet>, List<Game>> {
    val prefs = context.dataStore.data.first()
    val rulesJson = prefs[Keys.RULESETS]
    val gamesJson = prefs[Keys.GAMES]
    // An absent key gives an empty list, while malformed JSON makes decodeFromString throw.
    val rules = rulesJson?.let { json.decodeFromString(ListSerializer(RuleSet.serializer()), it) } ?: emptyList()
    val games = gamesJson?.let { json.decodeFromString(ListSerializer(Game.serializer()), it) } ?: emptyList()
    return rules to games
  }

  suspend fun save(context: Context, ruleSets: List<RuleSet>, games: List<Game>) {
    val rulesJson = json.encodeToString(ListSerializer(RuleSet.serializer()), ruleSets)
    val gamesJson = json.encodeToString(ListSerializer(Game.serializer()), games)
    // Both keys change in one edit, so a later load never sees new rule sets paired with old
    // games.
    context.dataStore.edit {
      it[Keys.RULESETS] = rulesJson
      it[Keys.GAMES] = gamesJson
    }
  }

  // Name → color (Long) pairs, stored as a single JSON string.
  private val NAME_COLORS = stringPreferencesKey("name_colors_json")

  suspend fun loadNameColors(context: Context): Map<String, Long> {
    val raw = context.dataStore.data.first()[NAME_COLORS] ?: return emptyMap()
    // If two entries share a name, associate keeps the last one.
    return json.decodeFromString(ListSerializer(NameColor.serializer()), raw)
      .associate { it.name to it.color }
  }

  suspend fun saveNameColors(context: Context, colors: Map<String, Long>) {
    val raw = json.encodeToString(
      ListSerializer(NameColor.serializer()),
      colors.entries.map { NameColor(it.key, it.value) }
    )
    context.dataStore.edit { it[NAME_COLORS] = raw }
  }

  /**
   * Holds one map entry so the map can be stored as a JSON list of objects.
   */
  @Serializable
  data class NameColor(val name: String, val color: Long)

  // ── auto backup ──────────────────────────────────────────────────────────
  private val AUTO_BACKUP_ENABLED = booleanPreferencesKey("auto_backup_enabled")
  private val BACKUP_URI = stringPreferencesKey("backup_uri")
  private val BACKUP_TREE_URI = stringPreferencesKey("backup_tree_uri")

  suspend fun loadAutoBackup(context: Context): Triple<Boolean, String?, String?> {
    val prefs = context.dataStore.data.first()
    return Triple(
      prefs[AUTO_BACKUP_ENABLED] ?: false,
      prefs[BACKUP_URI],
      prefs[BACKUP_TREE_URI],
    )
  }

  suspend fun saveAutoBackup(
    context: Context,
    enabled: Boolean,
    uri: String?,
    treeUri: String?,
  ) {
    context.dataStore.edit {
      it[AUTO_BACKUP_ENABLED] = enabled
      // Passing null removes the key, so a later load returns null instead of a stale URI.
      if (uri != null) it[BACKUP_URI] = uri else it.remove(BACKUP_URI)
      if (treeUri != null) it[BACKUP_TREE_URI] = treeUri else it.remove(BACKUP_TREE_URI)
    }
  }
}
