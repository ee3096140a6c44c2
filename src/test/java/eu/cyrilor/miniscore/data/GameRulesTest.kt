package eu.cyrilor.miniscore.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

/** The repository's rules, without Android: before init() nothing is saved. */
class GameRulesTest {
    private val ann = Player(number = 1, name = "Ann", color = 1)
    private val ben = Player(number = 2, name = "Ben", color = 2)
    private val cy = Player(number = 3, name = "Cy", color = 3)

    @Before
    fun reset() = MiniScoreRepo.importSnapshot(MiniScoreRepo.Snapshot(emptyList(), emptyList(), emptyMap()))

    @Test
    fun newGameHasAnEmptyHolesByPlayersMatrix() {
        assertEquals(List(2) { listOf(null, null, null) }, Game(title = "t", ruleSetId = null, holes = 2, players = listOf(ann, ben, cy)).scores)
    }

    @Test
    fun updateGameKeepsScoresByPlayerIdAndResizesHoles() {
        val game = MiniScoreRepo.addGame(
            Game(title = "t", ruleSetId = "r", holes = 3, players = listOf(ann, ben, cy), scores = listOf(listOf(1, 2, 3), listOf(4, 5, 6), listOf(7, 8, 9)))
        )
        val dee = Player(number = 4, name = "Dee")
        MiniScoreRepo.updateGame(game.copy(title = " ", holes = 4, players = listOf(cy, ann, dee)))
        val grown = MiniScoreRepo.getGame(game.id)!!
        assertEquals("t", grown.title)
        assertEquals(listOf(listOf(3, 1, null), listOf(6, 4, null), listOf(9, 7, null), listOf(null, null, null)), grown.scores)

        MiniScoreRepo.updateGame(grown.copy(holes = 1))
        assertEquals(listOf(listOf(3, 1, null)), MiniScoreRepo.getGame(game.id)!!.scores)
    }

    @Test
    fun createGameNamesABlankTitleByTheGameCount() {
        MiniScoreRepo.createGame("Kept", "r", 1, listOf(ann))
        val game = MiniScoreRepo.createGame("  ", "r", 2, listOf(ann, ben))
        assertEquals("Game 2", game.title)
        assertEquals(List(2) { listOf(null, null) }, game.scores)
    }

    @Test
    fun playerColoursAreRememberedByNameButNotForBlankNames() {
        MiniScoreRepo.addGame(Game(title = "t", ruleSetId = "r", holes = 1, players = listOf(ann, ann.copy(color = 9), Player(number = 3, name = " "))))
        assertEquals(9L, MiniScoreRepo.getColorForName("Ann"))
        assertEquals(setOf("Ann"), MiniScoreRepo.nameColors.value.keys)
        MiniScoreRepo.rememberColorForName("", 5)
        MiniScoreRepo.rememberColorForName("Ben", 7)
        assertEquals(7L, MiniScoreRepo.getColorForName("Ben"))
        assertNull(MiniScoreRepo.getColorForName(""))
    }

    @Test
    fun deleteRuleSetRefusesARuleSetThatAGameUses() {
        val used = MiniScoreRepo.addRuleSet(RuleSet(name = "used"))
        val free = MiniScoreRepo.addRuleSet(RuleSet(name = "free"))
        MiniScoreRepo.createGame("g", used.id, 1, listOf(ann))
        assertEquals(false, MiniScoreRepo.deleteRuleSet(used.id))
        assertEquals(true, MiniScoreRepo.deleteRuleSet(free.id))
        assertEquals(listOf(used), MiniScoreRepo.ruleSets.value)
    }
}
