/*
 * Holds navigation route strings: fixed screens, plus patterns with a {gameId} placeholder that
 * helper functions fill with an actual id.
 */
package eu.cyrilor.miniscore.ui.navigation

object Routes {
    const val Games = "games"
    const val NewGame = "new_game"
    const val RuleSets = "rulesets"
    const val Backup = "backup"
    const val Settings = "settings"

    const val GameTable = "game_table/{gameId}"
    /**
     * Fills the GameTable pattern, e.g. gameTable("42") returns "game_table/42"; the prefix must
     * stay identical to the pattern's.
     */
    fun gameTable(gameId: String) = "game_table/$gameId"

    const val EditGame = "edit_game/{gameId}"
    fun editGame(gameId: String) = "edit_game/$gameId"
}
