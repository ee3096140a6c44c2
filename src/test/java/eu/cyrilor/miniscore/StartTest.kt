package eu.cyrilor.miniscore

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class StartTest {
    init { resetApp() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun awaitStart() = rule.awaitStartupLoad()

    @Test
    fun startShowsGamesScreenAndDrawerOpensRuleSets() {
        rule.onNodeWithText("No games yet").assertIsDisplayed()
        rule.onNodeWithText("Tap + to create a game").assertIsDisplayed()
        rule.onNodeWithContentDescription("New game").assertIsDisplayed()
        assertTrue(rule.saveScreenshot("start").length() > 1000)

        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("Rule sets").performClick()
        rule.onNodeWithText("Default 18 (no limit)").assertIsDisplayed()
        rule.onNodeWithText("Max 7 strokes").assertIsDisplayed()
        rule.onNodeWithText("Kids 12 holes").assertIsDisplayed()
    }
}
