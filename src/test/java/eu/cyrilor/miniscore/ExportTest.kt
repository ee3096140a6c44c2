package eu.cyrilor.miniscore

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import eu.cyrilor.miniscore.data.Game
import eu.cyrilor.miniscore.data.MiniScoreRepo
import eu.cyrilor.miniscore.data.Player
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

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
            "#   Ann  B,o\"b\n1   3    10   \n2   0    4    \nTotal  3    14   \nCourse: Green Park\n",
            send.getStringExtra(Intent.EXTRA_TEXT)
        )
    }
}
