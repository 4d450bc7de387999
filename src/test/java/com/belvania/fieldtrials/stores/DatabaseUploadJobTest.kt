package com.belvania.fieldtrials.stores

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.belvania.fieldtrials.AppSteps
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.utils.Dao
import com.elberix.evrivel.quicktrialscore.sync.database.DatabaseUploader
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner

/**
 * Issue 4, Firebase Storage: the support upload of the v1 database (the one the v1 sync makes when the server asks
 * for it) goes through the app's WorkManager upload job and Firebase Storage, whose stand-in bucket is the server
 * stand-in's file store; the server is then told, and the device no longer owes an upload.
 */
@RunWith(RobolectricTestRunner::class)
class DatabaseUploadJobTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val steps = AppSteps(compose)

    @Test
    fun databaseUploadReachesTheServersFileStore() {
        steps.toMainScreen()
        steps.runWorkInAppProcess()
        Dao.trial.countOf()
        val database = steps.app.getDatabasePath(DatabaseOpenHelper.DATABASE_NAME)
        val uploader = KoinJavaComponent.get<DatabaseUploader>(DatabaseUploader::class.java)

        val upload = Executors.newSingleThreadExecutor().submit { runBlocking { uploader.uploadAndVerify(mapOf(database.path to "v1_wm")) } }
        compose.waitUntil(60_000) { steps.idle(); upload.isDone }
        upload.get()

        val data = backend.server.data()
        val stored = data["files"].fieldNames().asSequence().filter { it.matches(Regex("production/acme/info/v1_wm_[-0-9a-f]{36}\\.db")) }.toList()
        assertEquals(1, stored.size)
        assertEquals(database.length(), data["files"][stored[0]]["size"].asLong())
        assertEquals(1, data["tenants"].first { it["slug"].asText() == "acme" }["devices"].count { it.has("database_uploaded_at") })
    }

    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
