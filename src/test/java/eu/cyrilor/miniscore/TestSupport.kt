package eu.cyrilor.miniscore

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import eu.cyrilor.miniscore.data.MiniScoreRepo
import eu.cyrilor.miniscore.data.RuleSet
import eu.cyrilor.miniscore.data.dataStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/** Waits for every save that MiniScoreRepo has launched on its IO scope. */
fun awaitSaves() = runBlocking {
    val field = MiniScoreRepo::class.java.getDeclaredField("scope").apply { isAccessible = true }
    val job = (field.get(MiniScoreRepo) as CoroutineScope).coroutineContext[Job]!!
    while (job.children.any()) job.children.forEach { it.join() }
}

/**
 * Waits until MainActivity's start-up load (MiniScoreRepo.init, launched in its lifecycleScope) has
 * set what it read, so that a test acts only after it. Call it at start and after each recreate().
 */
fun AndroidComposeTestRule<*, out ComponentActivity>.awaitStartupLoad() {
    val startup = activity.lifecycleScope.coroutineContext.job
    // The load resumes on the main looper, which waitUntil alone does not run under Robolectric
    waitUntil(10_000) { waitForIdle(); startup.children.none() }
}

/** Answers the picker that the app started last with the chosen document or folder. */
fun AndroidComposeTestRule<*, out ComponentActivity>.answerPicker(action: String, uri: Uri) {
    val shadow = shadowOf(activity)
    val request = shadow.nextStartedActivityForResult
    assertEquals(action, request.intent.action)
    val grant = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri).addFlags(grant))
    waitForIdle()
}

/** Forgets what the repository holds in memory, as a new process would; DataStore stays. */
fun forgetMemory() {
    MiniScoreRepo::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(MiniScoreRepo, null)
    MiniScoreRepo.importSnapshot(MiniScoreRepo.Snapshot(emptyList(), emptyList(), emptyMap()))
    MiniScoreRepo.setAutoBackupEnabled(false)
    MiniScoreRepo.setBackupUri(null)
    MiniScoreRepo.setBackupTreeUri(null)
}

/** The state of a first start: no saved data, the three default rule sets, auto-backup off. */
fun resetApp() {
    awaitSaves()
    forgetMemory()
    MiniScoreRepo.importSnapshot(
        MiniScoreRepo.Snapshot(
            listOf(
                RuleSet(name = "Default 18 (no limit)", maxStrokesPerHole = null, defaultHoles = 18),
                RuleSet(name = "Max 7 strokes", maxStrokesPerHole = 7, defaultHoles = 18),
                RuleSet(name = "Kids 12 holes", maxStrokesPerHole = 6, defaultHoles = 12),
            ),
            emptyList(),
            emptyMap(),
        )
    )
    // FileProvider keeps the paths of the first test's app (Robolectric reuses the class loader)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    runBlocking { ApplicationProvider.getApplicationContext<android.content.Context>().dataStore.edit { it.clear() } }
}

/** Saves what the activity shows as target/shots/<name>.png (or under -Dshot.dir). */
fun AndroidComposeTestRule<*, *>.saveScreenshot(name: String): File {
    val bitmap = onRoot().captureToImage().asAndroidBitmap()
    val file = File(System.getProperty("shot.dir", "target/shots"), "$name.png")
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
