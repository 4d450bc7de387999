package com.belvania.fieldtrials.sync

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.StorageDao
import app.data.DataQuery
import app.media.FileManager
import app.models.EntryDimensionModel
import app.models.ExtraModel
import app.models.FactMeasurementModel
import app.models.FactMeasurementValue
import app.models.FactModel
import app.models.SinglePictureMeasurementValueItem
import app.models.SyncState
import kotlinx.datetime.Clock
import app.sync11.SyncError
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.mvvm.ui.login.LoginActivity
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import org.robolectric.shadows.ShadowAlertDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.sync11.SyncState2
import app.sync.SelectiveSyncViewModel
import app.sync7.SyncController
import com.belvania.fieldtrials.AppSteps
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.mvvm.ui.sync.SyncSelectiveActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import java.util.concurrent.Executors
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The v2 (selective) sync: for a tenant with selective sync on (the stub's acme) the main screen's first sync
 * opens the selective sync screen (SyncSelectiveActivity with app/sync2 SyncProgressFragment), whose SyncController
 * (app/sync7 SyncManager) syncs the tenant and then each trial the user chose in the trial selection.
 */
@RunWith(RobolectricTestRunner::class)
class SelectiveSyncJobTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val steps = AppSteps(compose)

    @Test
    fun chosenTrialDownloadsIntoTheStores() {
        val screen = steps.openFirstSync()
        // The user picks the maize trial in the trial selection, then syncs.
        steps.choose(101)
        steps.open(screen).use { waitForEnd() }

        assertTrue(controller().getState().value.toString(), controller().getState().value is SyncState2.Done)
        assertTrue(backend.server.requests().any { it.method() == "POST" && it.uri() == "/api/v2/tenants/acme/trials/101/sync/" })
        assertEquals(1L, count("SELECT COUNT(*) FROM Trial WHERE id = 101"))
        assertEquals(4L, count("SELECT COUNT(*) FROM Plot"))
        assertEquals(1L, count("SELECT COUNT(*) FROM Fact"))
        // Back on the main screen (its trial selection ended), the trial's row counts its measurements, taken of
        // expected: the one observation's two values; its 4 plots on the north field with 3 traits at emergence and 3
        // at harvest, and once each on the south field, which has no plots.
        steps.open(steps.mainScreen).use {
            steps.waitForText(app.getString(R.string.done))
            compose.onNodeWithText(app.getString(R.string.done)).performClick()
            steps.waitForText("2/30")
        }
    }

    @Test
    fun measurementPicturesDownloadAfterTheSync() {
        val screen = steps.openFirstSync()
        // The company gives the plant height trait a reference picture; a colleague attached a photo to the observation.
        backend.server.putFile("pictures/height-guide.jpg", byteArrayOf(-1, -40, -1, -32, 1, 2, 3), "image/jpeg")
        backend.server.putFile("acme/extras/lodging.jpg", byteArrayOf(-1, -40, -1, -32, 4), "image/jpeg")
        backend.server.edit { data ->
            val trial = data.withArray("tenants").first { it["slug"].asText() == "acme" }["trials"][0] as ObjectNode
            trial.withArray("measurement_meta_pictures").addObject().put("id", 601).put("measurement_meta_id", 401)
                .put("description", "Measure to the top leaf").put("file_name", "height-guide.jpg")
                .put("file_public_url", backend.server.baseUrl() + "stub/storage/pictures/height-guide.jpg")
            trial.withArray("extras").addObject().put("id", "5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1e01").put("dataset_id", 201)
                .put("fact_id", FACT).put("visit_id", "5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1c01").put("reference_dim_id", "d-site-1")
                .put("timestamp", "2025-05-04T07:42:00Z").put("created_timestamp", "2025-05-04T07:42:00Z")
                .put("history_id", "5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1e01").put("deleted", false).put("comment", "Lodging")
                .put("file_name", "lodging.jpg").put("file_url", backend.server.baseUrl() + "stub/storage/acme/extras/lodging.jpg")
                .put("mime_type", "image/jpeg").putNull("measurement_meta_id").putNull("location")
        }
        steps.choose(101)
        steps.open(screen).use {
            waitForEnd()
            val picture = FileManager.getInstance().fileIn(Environment.DIRECTORY_PICTURES, "height-guide.jpg")
            val photo = FileManager.getInstance().fileIn(Environment.DIRECTORY_PICTURES, "lodging.jpg")
            compose.waitUntil(SYNC_TIMEOUT) { steps.idle(); picture.isFile && picture.length() == 7L && photo.isFile && photo.length() == 5L }
        }
    }

    @Test
    fun backgroundRunSyncsTheChosenTrialOnceTheScreenIsGone() {
        val screen = steps.openFirstSync()
        steps.open(screen).use { waitForEnd() }
        steps.choose(101)
        backend.server.clearRequests()

        // The worker runs on a thread of its own; the sync posts its progress to the main thread meanwhile.
        val worker = TestListenableWorkerBuilder<SyncWorker>(app).build()
        val run = Executors.newSingleThreadExecutor().submit<ListenableWorker.Result> { runBlocking { worker.doWork() } }
        compose.waitUntil(SYNC_TIMEOUT) { steps.idle(); run.isDone }
        assertEquals(ListenableWorker.Result.success(), run.get())

        val sent = backend.server.requests().single { it.uri() == "/api/v2/tenants/acme/trials/101/sync/" }
        assertTrue(sent.body(), sent.body().contains("\"upload_only\":true"))
    }

    @Test
    fun uploadOnlySendsTheEnteredObservation() {
        val screen = steps.openFirstSync()
        steps.choose(101)
        steps.open(screen).use { waitForEnd() }
        // anna measures the plant height again (trait 401, internal order 1) and uploads her changes only.
        GlobalContext.get().get<StorageDao>().writeStorage(FACT, 1, 1, "21.5")
        backend.server.clearRequests()
        steps.open(Intent(screen).putExtra("UPLOAD_ONLY", true)).use { waitForEnd() }

        assertTrue(controller().getState().value is SyncState2.Done)
        val sent = backend.server.requests().single { it.uri() == "/api/v2/tenants/acme/trials/101/sync/" }
        assertTrue(sent.body(), sent.body().contains("\"upload_only\":true") && sent.body().contains("\"mes_401\":\"21.5\""))
        val stored = backend.server.data()["tenants"].first { it["slug"].asText() == "acme" }["trials"][0]["facts"][0]
        assertEquals("21.5", stored["mes_401"].asText())
    }

    @Test
    fun photoTakenInTheFormIsUploadedWithTheSync() {
        val screen = steps.openFirstSync()
        steps.choose(101)
        steps.open(screen).use { waitForEnd() }
        // anna photographs plot 102 (trait 403 "Plot photo", internal order 3): the form stores the picture, not uploaded yet.
        FileManager.getInstance().pictureFile("plot-102.jpg").writeBytes(byteArrayOf(-1, -40, -1, -32, 9))
        val now = Clock.System.now()
        val photo = FactMeasurementModel(null, 403, 3, FactMeasurementValue.PictureValueModel(SinglePictureMeasurementValueItem("plot-102.jpg", null), false))
        runBlocking {
            GlobalContext.get().get<DataQuery>().load(FactModel(PHOTO_FACT, now, now, null, null, null, null, null, null, listOf("mes_403"),
                SyncState.COMMITTED, false, false, false, PHOTO_FACT, listOf(EntryDimensionModel(1, 1, "d-site-1"),
                EntryDimensionModel(2, 2, "d-var-2"), EntryDimensionModel(3, 3, "d-rep-1")), listOf(photo), "d-site-1",
                "5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1c01", null, 201), null)
        }
        val data = try {
            steps.open(screen).use { waitForEnd() }
            backend.server.data()
        } finally {
            forget("facts", PHOTO_FACT)
        }

        assertTrue(controller().getState().value.toString(), controller().getState().value is SyncState2.Done)
        // The picture went to the upload URL the server handed out, the server linked it to the observation's trait,
        // was told the upload finished, and the device marks the picture uploaded.
        val key = data["files"].fieldNames().asSequence().single { it.startsWith("acme/facts/$PHOTO_FACT/3/single/") }
        assertEquals(5, data["files"][key]["size"].asInt())
        val acme = data["tenants"].first { it["slug"].asText() == "acme" }
        assertEquals(backend.server.baseUrl() + "stub/storage/" + key,
            acme["trials"][0]["facts"].first { it["id"].asText() == PHOTO_FACT }["mes_file_url_403"].asText())
        assertEquals(1, acme["history"].single { it["kind"].asText() == "finished_file_upload" }["uploaded_files_number"].asInt())
        assertEquals(1L, count("SELECT mes_uploaded_3 FROM Fact WHERE id = '$PHOTO_FACT'"))
    }

    @Test
    fun observationWithoutItsRequiredSiteIsMarkedInvalidAfterTheSync() {
        val screen = steps.openFirstSync()
        // A colleague's observation in dataset 201 of trial 101 names no site, which defines the dataset's plots.
        backend.server.edit { data -> (data.withArray("tenants").first { it["slug"].asText() == "acme" }["trials"][0]["facts"] as ArrayNode)
            .let { facts -> facts.add((facts[0].deepCopy() as ObjectNode).put("id", NO_SITE_FACT).put("history_id", NO_SITE_FACT).apply { remove("dim_1") }) } }
        steps.choose(101)
        try {
            steps.open(screen).use { waitForEnd() }
        } finally {
            forget("facts", NO_SITE_FACT)
        }
        // The fact check runs once the trials synced: it flags that observation, not the stub's own.
        compose.waitUntil(SYNC_TIMEOUT) { steps.idle(); count("SELECT isInvalid FROM Fact WHERE id = '$NO_SITE_FACT'") == 1L }
        assertEquals(0L, count("SELECT isInvalid FROM Fact WHERE id = '$FACT'"))
    }

    @Test
    fun observationNamingASampleBesidesItsPlotStaysValidAfterTheSync() {
        val screen = steps.openFirstSync()
        // Dataset 201 also takes the sample an observation was measured on, a dimension beside the plot's; a
        // colleague's observation of plot 101 names its sample.
        backend.server.edit { data ->
            val trial = data.withArray("tenants").first { it["slug"].asText() == "acme" }["trials"][0] as ObjectNode
            trial.withArray("dimension_metas").addObject().put("id", 9).put("name", "Sample").put("slug", "sample").put("is_date", false)
            trial.withArray("dimensions").addObject().put("id", "d-sample-1").put("name", "Sample 1").put("code", "S1")
                .put("dimension_meta_id", 9).putNull("anonymized_code").put("created_timestamp", "2025-01-12T09:00:00Z").putArray("attributes")
            trial.withArray("dataset_dimension_metas").addObject().put("id", 304).put("dataset_id", 201).put("dimension_meta_id", 9)
                .put("order", 4).put("internal_order", 4).put("visibility", "visible").put("use_for_plot", false).put("required", false)
                .put("allow_create", false).putArray("limit_tos").addObject().put("id", 7).put("dimension_id", "d-sample-1")
                .put("optional", false).put("name_override", "")
            (trial["facts"] as ArrayNode).let { facts -> facts.add((facts[0].deepCopy() as ObjectNode).put("id", SAMPLE_FACT)
                .put("history_id", SAMPLE_FACT).put("dim_4", "d-sample-1")) }
        }
        steps.choose(101)
        try {
            steps.open(screen).use { waitForEnd() }
        } finally {
            forget("facts", SAMPLE_FACT)
            forget("dataset_dimension_metas", "304")
            forget("dimensions", "d-sample-1")
            forget("dimension_metas", "9")
        }
        // The fact check runs once the trials synced, before the screen clears the trial choice: the observation
        // matches its plot and stays valid.
        val selection = GlobalContext.get().get<SelectiveSyncViewModel>()
        compose.waitUntil(SYNC_TIMEOUT) { steps.idle(); !runBlocking { selection.hasSelectedTrials().first() } }
        assertEquals(0L, count("SELECT isInvalid FROM Fact WHERE id = '$SAMPLE_FACT'"))
    }

    @Test
    fun photoAttachedToTheObservationStaysAfterTheNextSync() {
        val screen = steps.openFirstSync()
        steps.choose(101)
        steps.open(screen).use { waitForEnd() }
        // anna attaches a photo of the lodging to the observation: the extra and its picture wait for the sync.
        FileManager.getInstance().pictureFile("lodging-2.jpg").writeBytes(byteArrayOf(-1, -40, -1, -32, 7))
        val now = Clock.System.now()
        GlobalContext.get().get<QueueDao>().enqueue(ExtraModel(EXTRA, now, now, null, null, null, null, null, null, null,
            "lodging-2.jpg", null, "Lodging", SyncState.COMMITTED, true, false, false, EXTRA, "d-site-1",
            "5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1c01", 201, null, FACT, listOf(EntryDimensionModel(1, 1, "d-site-1"),
                EntryDimensionModel(2, 2, "d-var-1"), EntryDimensionModel(3, 3, "d-rep-1"))))
        val extra = try {
            // The first sync sends the extra, then its picture; the next one runs as any later sync does.
            steps.open(screen).use { waitForEnd() }
            steps.open(screen).use { waitForEnd() }
            backend.server.data()["tenants"].first { it["slug"].asText() == "acme" }["trials"][0]["extras"].single { it["id"].asText() == EXTRA }
        } finally {
            forget("extras", EXTRA)
        }
        assertTrue(extra.toString(), extra["file_url"].asText().isNotEmpty() && !extra["deleted"].asBoolean())
        assertEquals(0L, count("SELECT isDeleted FROM Extra WHERE id = '$EXTRA'"))
    }

    @Test
    fun cancelMidWayStopsTheSyncAfterItsDialog() {
        val screen = steps.openFirstSync()
        steps.choose(101)
        // The trial's answer is slow to come: the user gives up meanwhile.
        backend.server.holdRequests("/api/v2/tenants/acme/trials/101/sync/")
        try {
            steps.open(screen).use { scenario ->
                compose.waitUntil(SYNC_TIMEOUT) { steps.idle(); backend.server.isHolding() }
                // The progress tells which trial is on its way.
                val progress = app.getString(R.string.syncing_trial_from_trials, "1", "1")
                compose.waitUntil(AppSteps.TIMEOUT) { steps.idle(); var shown = false; scenario.onActivity { shown = progress in it.window.decorView.texts() }; shown }
                scenario.onActivity { it.onBackPressed() }
                steps.idle()
                val dialog = ShadowAlertDialog.getLatestAlertDialog()
                assertEquals(app.getString(R.string.confirm_cancel_message), shadowOf(dialog).message.toString())
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                compose.waitUntil(AppSteps.TIMEOUT) { steps.idle(); controller().getState().value is SyncState2.Idle }
                scenario.onActivity { assertTrue(it.isFinishing) }
            }
        } finally {
            backend.server.release()
        }
        assertEquals(0L, count("SELECT COUNT(*) FROM Trial WHERE id = 101"))
    }

    @Test
    fun refusedSignInAsksToSignInAgain() {
        val screen = steps.openFirstSync()
        // Anna's account was removed on the server meanwhile: her ID token is refused, 401.
        var anna: ObjectNode? = null
        backend.server.edit { data -> data.withArray("users").elements().let { users ->
            while (users.hasNext()) users.next().takeIf { it["uid"].asText() == "u-anna" }?.let { anna = it as ObjectNode; users.remove() }
        } }
        try {
            steps.open(screen).use { scenario ->
                waitForEnd()
                assertEquals(SyncError.AuthenticationError, (controller().getState().value as SyncState2.Failed).error)
                scenario.onActivity { it.findViewById<View>(R.id.button)!!.performClick() }
                steps.idle()
            }
        } finally {
            backend.server.edit { it.withArray("users").add(anna) }
        }
        val login = steps.startedActivities().last { it.component?.className == LoginActivity::class.java.name }
        assertEquals("anna@acme.example", login.getStringExtra("force_login_email"))
    }

    @Test
    fun expiredTenantIsToldAndTheDatabaseGoesToSupport() {
        val screen = steps.openFirstSync()
        steps.choose(101)
        // Acme's subscription ended: the server refuses the trial's sync (400, tenant expired).
        backend.server.edit { data -> (data.withArray("tenants").first { it["slug"].asText() == "acme" } as ObjectNode).put("expiration_date", "2024-03-31") }
        // Robolectric has no job scheduler: WorkManager runs the app's upload work as soon as it is enqueued.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        try {
            steps.open(screen).use { scenario ->
                waitForEnd()
                assertEquals(SyncError.TenantExpiredError, (controller().getState().value as SyncState2.Failed).error)
                // The failed sync sends the shared database to support (Firebase Storage, the stub's file store).
                compose.waitUntil(SYNC_TIMEOUT) {
                    steps.idle()
                    backend.server.data()["files"].fieldNames().asSequence().any { it.matches(Regex("production/acme/info/v2.*")) }
                }
            }
        } finally {
            backend.server.edit { data -> (data.withArray("tenants").first { it["slug"].asText() == "acme" } as ObjectNode).put("expiration_date", "2099-12-31") }
        }
    }

    private fun View.texts(): List<String> = when {
        !isShown -> emptyList()
        this is TextView -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    private fun controller() = GlobalContext.get().get<SyncController>()

    /** The server forgets a record the test added: the class's other tests count the trial's facts. */
    private fun forget(kind: String, id: String) = backend.server.edit { data ->
        (data.withArray("tenants").first { it["slug"].asText() == "acme" }["trials"][0][kind] as ArrayNode)
            .let { all -> all.indexOfFirst { it["id"].asText() == id }.takeIf { it >= 0 }?.let(all::remove) } }

    /** The end state the last wait saw: a later sync's wait does not stop at it. */
    private var lastEnd: SyncState2? = null

    /** Lets the screen's sync run until it is done or failed. */
    private fun waitForEnd() = compose.waitUntil(SYNC_TIMEOUT) {
        steps.idle()
        controller().getState().value.let { (it is SyncState2.Done || it is SyncState2.Failed) && it !== lastEnd }
    }.also { lastEnd = controller().getState().value }

    private fun count(sql: String): Long = GlobalContext.get().get<SqlDriver>()
        .executeQuery(null, sql, { cursor -> cursor.next(); QueryResult.Value(cursor.getLong(0)!!) }, 0).value

    companion object {
        private const val SYNC_TIMEOUT = 60_000L
        /** The stub's one observation of trial 101. */
        private const val FACT = "5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1f01"
        private const val PHOTO_FACT = "5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1f02"
        private const val NO_SITE_FACT = "5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1f03"
        private const val SAMPLE_FACT = "5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1f04"
        private const val EXTRA = "5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1e02"

        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
