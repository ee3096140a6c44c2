package eu.cyrilor.miniscore

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import eu.cyrilor.miniscore.data.Game
import eu.cyrilor.miniscore.data.MiniScoreRepo
import eu.cyrilor.miniscore.data.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The entry dialog is tested 320dp wide: wider, a dialog holding a text field never lets Compose
 * go idle under Robolectric (robolectric/robolectric#8460), whatever the app draws in it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class ScoreTableTest {
    init { resetApp() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun awaitStart() = rule.awaitStartupLoad()

    private val ann = Player(number = 1, name = "Ann", color = 0xFFEF9A9A)
    private val ben = Player(number = 2, name = "Ben", color = 0xFFA5D6A7)

    private fun openGame(holes: Int, scores: List<List<Int?>>, ruleSet: String = "Max 7 strokes"): Game {
        val ruleSetId = MiniScoreRepo.ruleSets.value.first { it.name == ruleSet }.id
        val game = MiniScoreRepo.addGame(Game(title = "Round", ruleSetId = ruleSetId, holes = holes, players = listOf(ann, ben), scores = scores))
        rule.onNodeWithText("Round").performClick()
        return game
    }

    private fun field() = rule.onNode(hasSetTextAction())

    private fun scores(game: Game) = MiniScoreRepo.getGame(game.id)!!.scores

    /** The colour just inside a cell's left edge (8dp left of its text), where the highlight's border is drawn. */
    private fun edge(cell: Int): Color {
        val text = rule.onAllNodesWithText("0")[cell].fetchSemanticsNode().boundsInRoot
        val inset = with(rule.density) { 7.dp.toPx() }
        return rule.onRoot().captureToImage().toPixelMap()[(text.left - inset).toInt(), text.center.y.toInt()]
    }

    @Test
    fun tableShowsHeaderHolesTotalsAndHighlightsTheFirstEmptyCell() {
        openGame(3, listOf(listOf(5, 9), listOf(8, null), listOf(null, null)))
        listOf("Hole", "Ann", "Ben", "1", "2", "3", "5", "8", "Total", "13").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        rule.onAllNodesWithText("9").assertCountEquals(2)
        // hole 2 of Ben is the first empty cell; hole 3 of Ann is empty too but not next
        assertNotEquals(Color(ben.color.toInt()), edge(0))
        assertEquals(Color(ann.color.toInt()), edge(1))
    }

    @Test
    fun entryDialogDropsNonDigitsCapsPlusAndSavesOrClears() {
        val game = openGame(1, listOf(listOf(null, null)))
        rule.onAllNodesWithText("0")[0].performClick()
        rule.onNodeWithText("Hole 1 • Ann").assertIsDisplayed()
        field().performTextReplacement("5a")
        field().assertTextEquals("Tries", "5")
        repeat(3) { rule.onNodeWithText("+").performClick() }
        field().assertTextEquals("Tries", "7")
        rule.onNodeWithText("Save & Close").performClick()
        rule.onNodeWithText("Save & Close").assertDoesNotExist()
        assertEquals(listOf(listOf(7, null)), scores(game))
        rule.onAllNodesWithText("7").assertCountEquals(2)

        rule.onAllNodesWithText("7")[0].performClick()
        field().performTextClearance()
        rule.onNodeWithText("+").performClick()
        field().assertTextEquals("Tries", "1")
        field().performTextClearance()
        rule.onNodeWithText("Save & Close").performClick()
        assertEquals(listOf(listOf(null, null)), scores(game))
    }

    @Test
    fun saveAndNextWalksPlayersThenHolesAndClosesAtTheEnd() {
        val game = openGame(2, listOf(listOf(null, null), listOf(null, null)), ruleSet = "Default 18 (no limit)")
        rule.onAllNodesWithText("0")[0].performClick()
        listOf("Hole 1 • Ann" to "3", "Hole 1 • Ben" to "4", "Hole 2 • Ann" to "15", "Hole 2 • Ben" to "6").forEach { (title, value) ->
            rule.onNodeWithText(title).assertIsDisplayed()
            field().performTextReplacement(value)
            rule.onNodeWithText("Save & Next").performClick()
        }
        rule.onNodeWithText("Save & Next").assertDoesNotExist()
        assertEquals(listOf(listOf(3, 4), listOf(15, 6)), scores(game))
        rule.onNode(hasText("18")).assertIsDisplayed()
        rule.onNode(hasText("10")).assertIsDisplayed()
    }

    @Test
    fun aRemovedGameShowsGameNotFound() {
        val game = openGame(1, listOf(listOf(null, null)))
        MiniScoreRepo.deleteGame(game.id)
        rule.onNodeWithText("Game not found").assertIsDisplayed()
    }
}
