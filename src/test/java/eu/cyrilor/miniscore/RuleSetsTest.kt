package eu.cyrilor.miniscore

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import eu.cyrilor.miniscore.data.Game
import eu.cyrilor.miniscore.data.MiniScoreRepo
import eu.cyrilor.miniscore.data.Player
import eu.cyrilor.miniscore.data.RuleSet
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class RuleSetsTest {
    init { resetApp() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun awaitStart() = rule.awaitStartupLoad()

    private fun openRuleSets() {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("Rule sets").performClick()
    }

    private fun names() = MiniScoreRepo.ruleSets.value.map { it.name }

    @Test
    fun listShowsEachRuleSetWithHolesAndMaxAndTheMenuOpensTheDrawer() {
        openRuleSets()
        listOf("Default 18 (no limit)", "18 holes • max none", "Max 7 strokes", "18 holes • max 7", "Kids 12 holes", "12 holes • max 6")
            .forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        rule.onAllNodesWithContentDescription("Edit").assertCountEquals(3)
        rule.onAllNodesWithContentDescription("Delete").assertCountEquals(3)
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("Settings").assertIsDisplayed()
    }

    @Test
    fun addSavesANewRuleSetAndCancelAddsNothing() {
        openRuleSets()
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("New rule set").assertIsDisplayed()
        rule.onNodeWithText("Cancel").performClick()
        assertEquals(3, names().size)

        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("Number of holes").performTextReplacement("9")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Unnamed").assertIsDisplayed()
        assertEquals(RuleSet(id = MiniScoreRepo.ruleSets.value.last().id, name = "Unnamed", defaultHoles = 9), MiniScoreRepo.ruleSets.value.last())
    }

    @Test
    fun editChangesTheRuleSetInPlace() {
        openRuleSets()
        val before = MiniScoreRepo.ruleSets.value[1]
        rule.onAllNodesWithContentDescription("Edit")[1].performClick()
        rule.onNodeWithText("Name").assertTextContains("Max 7 strokes").performTextReplacement("Max 5")
        rule.onNodeWithText("Max strokes (optional)").performTextReplacement("5")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("18 holes • max 5").assertIsDisplayed()
        assertEquals(before.copy(name = "Max 5", maxStrokesPerHole = 5), MiniScoreRepo.ruleSets.value[1])
        assertEquals(3, names().size)
    }

    @Test
    fun deleteAsksAndKeepsARuleSetThatAGameUses() {
        MiniScoreRepo.addGame(Game(title = "g", ruleSetId = MiniScoreRepo.ruleSets.value[0].id, holes = 1, players = listOf(Player(number = 1, name = "A"))))
        openRuleSets()
        rule.onAllNodesWithContentDescription("Delete")[0].performClick()
        rule.onNodeWithText("Delete rule set?").assertIsDisplayed()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Cannot delete").assertIsDisplayed()
        rule.onNodeWithText("OK").performClick()
        assertEquals(3, names().size)

        rule.onAllNodesWithContentDescription("Delete")[2].performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Kids 12 holes").assertDoesNotExist()
        assertEquals(listOf("Default 18 (no limit)", "Max 7 strokes"), names())
    }
}
