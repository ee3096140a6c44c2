package eu.cyrilor.miniscore

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class GamesTest {
    init { resetApp() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun awaitStart() = rule.awaitStartupLoad()

    private val kids get() = MiniScoreRepo.ruleSets.value.first { it.name == "Kids 12 holes" }

    /** A game with three players and a 3-hole score matrix, already in the list. */
    private fun addGame(): Game = MiniScoreRepo.addGame(
        Game(
            title = "Old round", ruleSetId = kids.id, holes = 9,
            players = listOf(Player(number = 1, name = "Ann"), Player(number = 2, name = "Ben"), Player(number = 3, name = "Cy")),
            scores = List(9) { h -> List(3) { p -> h * 3 + p + 1 } },
        )
    )

    private fun formScrollTo(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    @Test
    fun newGameTakesTheFormsValuesAndOpensItsTable() {
        rule.onNodeWithContentDescription("New game").performClick()
        formScrollTo("Start Score Tracking")
        rule.onNodeWithText("Start Score Tracking").assertIsNotEnabled()
        formScrollTo("e.g. Sunday Round 1")
        rule.onNodeWithText("e.g. Sunday Round 1").performTextInput("Sunday")
        rule.onNodeWithText("Course name, e.g. Lyngby Golf Club").performTextInput("Green Park")
        rule.onNodeWithText("Location / City, e.g. Copenhagen, Denmark").performTextInput("Aarhus")
        rule.onNodeWithText("Default 18 (no limit)").performClick()
        rule.onNodeWithText("Max 7 strokes").performClick()
        rule.onNodeWithText("27").performClick()
        rule.onNodeWithText("Custom hole count").performTextInput("30")
        rule.onNodeWithText("27").assertIsSelected()
        rule.onNodeWithText("Custom hole count").performTextClearance()
        rule.onNodeWithText("Custom hole count").performTextInput("7")
        rule.onNodeWithText("Custom hole count").performTextInput("2")
        rule.onNodeWithText("Player 1").performTextReplacement("Alice")
        rule.onNodeWithText("Player 2").performTextReplacement("Bob")

        // the first player's swatch: the only clickable in the row without a text or label
        val unlabelled = SemanticsMatcher("unlabelled") {
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config &&
                SemanticsProperties.EditableText !in it.config
        }
        rule.onAllNodes(hasClickAction() and unlabelled)[0].performClick()
        rule.onNodeWithText("Pick a colour").assertIsDisplayed()
        rule.onAllNodes(isSelectable() and hasAnyAncestor(isDialog()))[0].performClick()

        repeat(9) {
            formScrollTo("Add player")
            rule.onNode(hasText("Add player") and hasClickAction()).performClick()
        }
        assertEquals("Maximum 10 players", ShadowToast.getTextOfLatestToast())
        formScrollTo("Player 3")
        rule.onAllNodesWithContentDescription("Remove")[2].performClick()
        formScrollTo("Start Score Tracking")
        rule.onNodeWithText("Start Score Tracking").assertIsEnabled().performClick()

        val game = MiniScoreRepo.games.value.single()
        assertEquals(listOf("Sunday", "Green Park", "Aarhus", 72), listOf(game.title, game.courseName, game.location, game.holes))
        assertEquals("Max 7 strokes", MiniScoreRepo.ruleSets.value.first { it.id == game.ruleSetId }.name)
        assertEquals(listOf("Alice", "Bob") + (4..10).map { "Player $it" }, game.players.map { it.name })
        assertEquals(Color(0xFFEF5350), Color(game.players[0].color.toInt()))
        assertEquals(72, game.scores.size)
        rule.onNodeWithText("Sunday").assertIsDisplayed()

        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Mini-golf games").assertIsDisplayed()
        rule.onNodeWithText("Sunday").assertIsDisplayed()
    }

    @Test
    fun newModeFromTheFormIsAddedAndSelected() {
        rule.onNodeWithContentDescription("New game").performClick()
        rule.onNodeWithText("Default 18 (no limit)").performClick()
        rule.onNodeWithText("+ Create new mode").performClick()
        rule.onNodeWithText("Mode name").performTextInput("Match Play")
        rule.onNodeWithText("Score max").performTextInput("5")
        rule.onNodeWithText("Create").performClick()

        val mode = MiniScoreRepo.ruleSets.value.last()
        assertEquals("Match Play" to 5, mode.name to mode.maxStrokesPerHole)
        rule.onNode(hasText("Match Play") and hasClickAction()).assertIsDisplayed()
        rule.onNodeWithText("e.g. Sunday Round 1").performTextInput("Duel")
        formScrollTo("Start Score Tracking")
        rule.onNodeWithText("Start Score Tracking").performClick()
        assertEquals(mode.id, MiniScoreRepo.games.value.single().ruleSetId)
    }

    @Test
    fun nextNewGameStartsFromTheLastGame() {
        val last = addGame()
        rule.onNodeWithContentDescription("New game").performClick()
        rule.onNodeWithText("Kids 12 holes").assertIsDisplayed()
        rule.onNodeWithText("9").assertIsSelected()
        rule.onNodeWithText("e.g. Sunday Round 1").performTextInput("Rematch")
        formScrollTo("Start Score Tracking")
        rule.onNodeWithText("Start Score Tracking").performClick()

        val game = MiniScoreRepo.games.value.last()
        assertEquals(listOf("Rematch", kids.id, 9), listOf(game.title, game.ruleSetId, game.holes))
        assertEquals(last.players.map { it.name }, game.players.map { it.name })
        game.players.zip(last.players).forEach { (new, old) -> assertNotEquals(old.id, new.id) }
    }

    @Test
    fun editChangesTheGameAndKeepsScoresWithTheirPlayers() {
        val old = addGame()
        rule.onNodeWithContentDescription("Edit").performClick()
        rule.onNodeWithText("Edit Game").assertIsDisplayed()
        rule.onNodeWithText("Kids 12 holes").assertIsDisplayed()
        rule.onNodeWithText("9").assertIsSelected()
        rule.onNodeWithText("Old round").performTextReplacement("Renamed")
        rule.onNodeWithText("18").performClick()
        formScrollTo("Ben")
        rule.onAllNodesWithContentDescription("Remove")[1].performClick()
        formScrollTo("Save Changes")
        rule.onNodeWithText("Save Changes").performClick()

        val game = MiniScoreRepo.games.value.single()
        assertEquals(listOf(old.id, "Renamed", 18), listOf(game.id, game.title, game.holes))
        assertEquals(listOf("Ann", "Cy"), game.players.map { it.name })
        assertEquals(listOf(1, 3), game.scores[0])
        assertEquals(listOf(25, 27), game.scores[8])
        assertEquals(listOf(null, null), game.scores[17])
        rule.onNodeWithText("Renamed").assertIsDisplayed()
    }

    @Test
    fun deleteAsksFirst() {
        addGame()
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("Delete game?").assertIsDisplayed()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Old round").assertIsDisplayed()
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("No games yet").assertIsDisplayed()
        assertEquals(emptyList<Game>(), MiniScoreRepo.games.value)
    }

    @Test
    fun gamesRuleSetsAndColoursSurviveARestart() {
        val game = addGame()
        val mode = MiniScoreRepo.addRuleSet(kids.copy(id = "mine", name = "Mine"))
        MiniScoreRepo.rememberColorForName("Dee", 0xFF112233)
        awaitSaves()
        forgetMemory()
        rule.activityRule.scenario.recreate()
        rule.awaitStartupLoad()

        rule.onNodeWithText("Old round").assertIsDisplayed()
        assertEquals(listOf(game), MiniScoreRepo.games.value)
        assertEquals(mode, MiniScoreRepo.ruleSets.value.last())
        assertEquals(0xFF112233, MiniScoreRepo.getColorForName("Dee"))
        assertEquals(game.players[0].color, MiniScoreRepo.getColorForName("Ann"))
    }
}
