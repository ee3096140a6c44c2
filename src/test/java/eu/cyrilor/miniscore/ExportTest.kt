package eu.cyrilor.miniscore

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import eu.cyrilor.miniscore.data.Game
import eu.cyrilor.miniscore.data.MiniScoreRepo
import eu.cyrilor.miniscore.data.Player
import eu.cyrilor.miniscore.stubs.LocalDocumentsProvider
import java.io.File
import java.io.InputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class ExportTest {
    init { resetApp() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun awaitStart() = rule.awaitStartupLoad()

    private fun openGame(courseName: String? = null) {
        MiniScoreRepo.addGame(
            Game(
                title = "Round", ruleSetId = MiniScoreRepo.ruleSets.value[1].id, holes = 2, courseName = courseName,
                players = listOf(Player(number = 1, name = "Ann"), Player(number = 2, name = "B,o\"b")),
                scores = listOf(listOf(3, 10), listOf(null, 4)),
            )
        )
        rule.onNodeWithText("Round").performClick()
    }

    /** The ACTION_SEND intent inside the chooser the app started last. */
    private fun shared(): Intent {
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /** Checks the shared stream is a FileProvider URI of a file in the cache dir, and opens it. */
    private fun sharedFile(send: Intent, mime: String, extension: String): Pair<File, InputStream> {
        assertEquals(Intent.ACTION_SEND to mime, send.action to send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("eu.cyrilor.miniscore.fileprovider", uri.authority)
        val file = File(rule.activity.cacheDir, uri.lastPathSegment!!)
        assertTrue(file.name, file.name.matches(Regex("minigolf_\\d{8}_\\d{6}\\.$extension")))
        return file to rule.activity.contentResolver.openInputStream(uri)!!
    }

    /** Puts the text in the folder of stubs/LocalDocumentsProvider and imports it from the New Game form. */
    private fun importCsv(text: String) {
        Robolectric.buildContentProvider(LocalDocumentsProvider::class.java).create(LocalDocumentsProvider.info())
        File(rule.activity.filesDir, "documents/root/in.csv").apply { parentFile!!.mkdirs() }.writeText(text)
        rule.onNodeWithContentDescription("New game").performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Import from link / CSV"))
        rule.onNodeWithText("Import from link / CSV").performClick()
        rule.answerPicker(Intent.ACTION_OPEN_DOCUMENT, DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, "root/in.csv"))
    }

    @Test
    fun exportCsvWritesTheTableAndSharesIt() {
        openGame()
        rule.onNodeWithContentDescription("Export CSV").performClick()
        val (_, stream) = sharedFile(shared(), "text/csv", "csv")
        assertEquals(
            "Title,Round\nRule set,Max 7 strokes\nHoles,2\nHole,Ann,\"B,o\"\"b\"\n1,3,10\n2,0,4\nTotal,3,14\n",
            stream.reader().readText()
        )
    }

    @Test
    fun exportPdfWritesARealPdfOfTheTableAndSharesIt() {
        openGame()
        rule.onNodeWithContentDescription("Export PDF").performClick()
        val (file, stream) = sharedFile(shared(), "application/pdf", "pdf")
        stream.close()
        Loader.loadPDF(file).use { pdf ->
            assertEquals(1, pdf.numberOfPages)
            val page = PDFRenderer(pdf).renderImage(0)
            javax.imageio.ImageIO.write(page, "png", File("target/shots/export-pdf-page1.png").apply { parentFile.mkdirs() })
            // the title's ink at the top left, the table's grid lines below it, blank paper at the bottom
            val dark = { x: Int, y: Int -> page.getRGB(x, y) and 0xFF < 0x80 }
            assertTrue((24..120).any { x -> (20..34).any { y -> dark(x, y) } })
            assertTrue((60..80).any { y -> page.getRGB(150, y) and 0xFF in 0x90..0xEF })
            assertEquals(0xFFFFFF, page.getRGB(300, 800) and 0xFFFFFF)
        }
    }

    @Test
    fun shareSendsThePaddedPlainTextTable() {
        openGame(courseName = "Green Park")
        rule.onNodeWithContentDescription("Share").performClick()
        val send = shared()
        assertEquals(Intent.ACTION_SEND to "text/plain", send.action to send.type)
        assertEquals(
            "#      Ann  B,o\"b\n1      3    10   \n2      0    4    \nTotal  3    14   \nCourse: Green Park\n",
            send.getStringExtra(Intent.EXTRA_TEXT)
        )
    }

    @Test
    fun importCsvOfTheNewGameFormAddsTheExportedGameAndOpensItsTable() {
        openGame()
        rule.onNodeWithContentDescription("Export CSV").performClick()
        val (_, stream) = sharedFile(shared(), "text/csv", "csv")
        val old = MiniScoreRepo.games.value.single()
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        importCsv(stream.reader().readText())

        val new = MiniScoreRepo.games.value.last()
        assertEquals(2, MiniScoreRepo.games.value.size)
        assertEquals(old.copy(id = new.id, players = old.players.zip(new.players) { o, n -> o.copy(id = n.id) }), new)
        rule.onNodeWithText("Total").assertExists()
    }

    @Test
    fun importCsvTakesTheFormsModeAndPaletteColoursForWhatItDoesNotKnowAndRefusesOtherText() {
        MiniScoreRepo.rememberColorForName("Ann", 0xFF112233)
        importCsv("Title,\nRule set,Gone\nHoles,1\nHole,Ann,Ben,Cy\n1,2,0,5\nTotal,2,0,5\n")
        val game = MiniScoreRepo.games.value.single()
        assertEquals("Game" to MiniScoreRepo.ruleSets.value[0].id, game.title to game.ruleSetId)
        assertEquals(listOf(0xFF112233, 0xFFEF9A9A, 0xFFF48FB1), game.players.map { it.color })
        assertEquals(listOf(1, 2, 3), game.players.map { it.number })
        assertEquals(listOf(listOf(2, null, 5)), game.scores)

        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        importCsv("Title,Round\nRule set,Gone\nHoles,2\nHole,Ann\n1,2\nTotal,2\n")
        assertEquals("Not a score card CSV", ShadowToast.getTextOfLatestToast())
        assertEquals(1, MiniScoreRepo.games.value.size)
    }
}
