package eu.cyrilor.miniscore.util

import eu.cyrilor.miniscore.data.Game
import eu.cyrilor.miniscore.data.Player
import org.junit.Assert.assertEquals
import org.junit.Test

class PlainTextRulesTest {
    @Test
    fun columnsWidenToTheLongestHoleNumberAndScoreAndLocationIsAppended() {
        val game = Game(
            title = "t", ruleSetId = null, holes = 10, location = "Here",
            players = listOf(Player(number = 1, name = "Al")),
            scores = List(9) { listOf(null) } + listOf(listOf(100)),
        )
        val holes = (1..9).joinToString("") { "$it      0  \n" }
        assertEquals("#      Al \n${holes}10     100\nTotal  100\nLocation: Here\n", ExportUtils.buildPlainText(game))
    }
}
