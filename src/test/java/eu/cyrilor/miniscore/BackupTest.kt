package eu.cyrilor.miniscore

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import eu.cyrilor.miniscore.data.Game
import eu.cyrilor.miniscore.data.MiniScoreRepo
import eu.cyrilor.miniscore.data.Player
import eu.cyrilor.miniscore.stubs.LocalDocumentsProvider
import eu.cyrilor.miniscore.util.ExportUtils
import java.io.File
import kotlin.math.abs
import kotlinx.serialization.json.Json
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

/** The system's document pickers are answered here, as the host would; the folder is stubs/LocalDocumentsProvider. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class BackupTest {
    init { resetApp() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun awaitStart() = rule.awaitStartupLoad()

    private val folder get() = File(rule.activity.filesDir, "documents/root")
    private val tree = DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, LocalDocumentsProvider.ROOT)
    private fun document(name: String) = DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, "root/$name")
    private fun snapshot(text: String) = Json.decodeFromString(MiniScoreRepo.Snapshot.serializer(), text)

    @Before
    fun registerTheFolderProvider() {
        Robolectric.buildContentProvider(LocalDocumentsProvider::class.java).create(LocalDocumentsProvider.info())
    }

    private fun open(screen: String) {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText(screen).performClick()
    }

    private fun tap(text: String) = rule.onNode(hasText(text, substring = true)).performClick()

    private fun addGame(title: String) = MiniScoreRepo.addGame(
        Game(title = title, ruleSetId = MiniScoreRepo.ruleSets.value[0].id, holes = 1, players = listOf(Player(number = 1, name = "Ann")))
    )

    @Test
    fun settingsRowsStandOneUnderAnotherAndRuleSetsOpensTheRuleSets() {
        open("Settings")
        val rows = listOf("Open the rule browser", "Save JSON snapshot", "Restore JSON snapshot", "No backup yet", "Choose location", "Pick a folder")
            .map { rule.onNode(hasClickAction() and hasAnyDescendant(hasText(it, substring = true)), useUnmergedTree = true).fetchSemanticsNode() }
        fun Float.pxToDp() = with(rule.density) { toDp() }
        // Each row starts where the row above, or the 1dp divider under it, ends
        val gaps = rows.zipWithNext { above, below -> (below.boundsInRoot.top - above.boundsInRoot.bottom).pxToDp() }
        assertTrue("$gaps", gaps.all { it >= 0.dp && it <= 1.dp })
        // and has no empty band above its texts: they sit in its middle
        rows.forEach { row ->
            val texts = row.children.map { it.boundsInRoot }
            val above = (texts.minOf { it.top } - row.boundsInRoot.top).pxToDp()
            val below = (row.boundsInRoot.bottom - texts.maxOf { it.bottom }).pxToDp()
            assertTrue("$above above, $below below", abs(above.value - below.value) <= 1)
        }
        tap("Open the rule browser")
        rule.onNodeWithText("Kids 12 holes").assertExists()
    }

    @Test
    fun exportAndBackupToFileWriteTheSnapshotAndRememberTheFile() {
        addGame("Round")
        open("Settings")
        tap("Save JSON snapshot")
        rule.answerPicker(Intent.ACTION_CREATE_DOCUMENT, document("export.json"))
        assertEquals(MiniScoreRepo.exportSnapshot(), snapshot(File(folder, "export.json").readText()))
        tap("Backup to file")
        rule.answerPicker(Intent.ACTION_CREATE_DOCUMENT, document("backup.json"))
        assertEquals(listOf("Round"), snapshot(File(folder, "backup.json").readText()).games.map { it.title })
        assertEquals(document("backup.json").toString(), MiniScoreRepo.backupUri.value)
        rule.onNodeWithText("Last used: ${document("backup.json").toString().takeLast(24)}").assertExists()
        rule.onNodeWithText("Last URI: ${document("backup.json").toString().takeLast(24)}").assertExists()
        rule.onNodeWithText("OFF").assertExists()
    }

    @Test
    fun importReplacesAllData() {
        addGame("Old")
        val imported = MiniScoreRepo.Snapshot(listOf(MiniScoreRepo.ruleSets.value[2]), listOf(addGame("Imported")), mapOf("Zed" to 5L))
        File(folder.apply { mkdirs() }, "in.json").writeText(Json.encodeToString(MiniScoreRepo.Snapshot.serializer(), imported))
        open("Settings")
        tap("Restore JSON snapshot")
        rule.answerPicker(Intent.ACTION_OPEN_DOCUMENT, document("in.json"))
        assertEquals(imported, MiniScoreRepo.exportSnapshot())
        open("Games")
        rule.onNodeWithText("Imported").assertExists()
        rule.onNodeWithText("Old").assertDoesNotExist()
    }

    @Test
    fun backupToFolderKeepsThePermissionAndRemembersTheFolder() {
        open("Settings")
        tap("Pick a folder")
        rule.answerPicker(Intent.ACTION_OPEN_DOCUMENT_TREE, tree)
        assertEquals(listOf(tree), rule.activity.contentResolver.persistedUriPermissions.map { it.uri })
        assertEquals(tree.toString(), MiniScoreRepo.backupTreeUri.value)
        rule.onNodeWithText("Selected: ${tree.toString().takeLast(24)}").assertExists()
        rule.onNodeWithText("Last folder: ${tree.toString().takeLast(24)}").assertExists()
    }

    @Test
    fun backupScreenSwitchShowsInSettingsAndSurvivesARestart() {
        open("Backup")
        rule.onNode(isToggleable()).assertIsOff().performClick()
        open("Settings")
        rule.onNodeWithText("ON").assertExists()
        awaitSaves()
        forgetMemory()
        rule.activityRule.scenario.recreate()
        rule.awaitStartupLoad()
        open("Backup")
        rule.onNode(isToggleable()).assertIsOn()
    }

    @Test
    fun backupScreenHasTheFileFolderAndImportActions() {
        addGame("Round")
        open("Backup")
        tap("Export JSON")
        rule.answerPicker(Intent.ACTION_CREATE_DOCUMENT, document("export.json"))
        assertEquals(MiniScoreRepo.exportSnapshot(), snapshot(File(folder, "export.json").readText()))
        tap("Choose backup file")
        rule.answerPicker(Intent.ACTION_CREATE_DOCUMENT, document("backup.json"))
        assertEquals(document("backup.json").toString(), MiniScoreRepo.backupUri.value)
        tap("Choose backup folder")
        rule.answerPicker(Intent.ACTION_OPEN_DOCUMENT_TREE, tree)
        assertEquals(tree.toString(), MiniScoreRepo.backupTreeUri.value)
        MiniScoreRepo.deleteGame(MiniScoreRepo.games.value.single().id)
        tap("Import JSON")
        rule.answerPicker(Intent.ACTION_OPEN_DOCUMENT, document("export.json"))
        assertEquals(listOf("Round"), MiniScoreRepo.games.value.map { it.title })
    }

    @Test
    fun autoBackupWritesEachChangeToOneFileOfTheFolderOrElseToTheFileAndNothingWhenOff() {
        val auto = File(folder, "miniscore_auto_backup.json")
        MiniScoreRepo.setBackupTreeUri(tree.toString())
        addGame("Before")
        awaitSaves()
        assertTrue(!auto.exists())

        MiniScoreRepo.setAutoBackupEnabled(true)
        val game = addGame("Round")
        awaitSaves()
        assertEquals(MiniScoreRepo.exportSnapshot(), snapshot(auto.readText()))
        MiniScoreRepo.updateScore(game.id, 0, 0, 4)
        awaitSaves()
        assertEquals(listOf(auto.name), folder.list()!!.toList())
        assertEquals(listOf(listOf<Int?>(4)), snapshot(auto.readText()).games.last().scores)

        MiniScoreRepo.setBackupTreeUri(null)
        MiniScoreRepo.setBackupUri(document("file.json").toString())
        MiniScoreRepo.deleteGame(game.id)
        awaitSaves()
        assertEquals(MiniScoreRepo.exportSnapshot(), snapshot(File(folder, "file.json").readText()))
        assertEquals(2, snapshot(auto.readText()).games.size)

        MiniScoreRepo.setAutoBackupEnabled(false)
        addGame("After")
        awaitSaves()
        assertEquals(1, snapshot(File(folder, "file.json").readText()).games.size)
    }

    @Test
    fun snapshotJsonRestoresTheSameState() {
        addGame("Round")
        MiniScoreRepo.rememberColorForName("Zed", 7)
        val before = MiniScoreRepo.exportSnapshot()
        val json = ExportUtils.buildSnapshotJson(rule.activity)
        MiniScoreRepo.importSnapshot(MiniScoreRepo.Snapshot(emptyList(), emptyList(), emptyMap()))
        ExportUtils.importSnapshotJson(rule.activity, json)
        assertEquals(before, MiniScoreRepo.exportSnapshot())
    }
}
