package com.belvania.fieldtrials.sync

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.activities.SelectTenantActivity
import com.belvania.fieldtrials.activities.SyncActivity
import com.belvania.fieldtrials.mvvm.ui.MainActivity
import com.belvania.fieldtrials.sync.api.data.Device
import com.belvania.fieldtrials.AppSteps
import com.belvania.fieldtrials.sync.services.SyncService
import com.belvania.fieldtrials.utils.Dao
import com.fasterxml.jackson.databind.node.ObjectNode
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import stubs.server.StubServer
import java.net.URI
import java.time.Duration

/**
 * The v1 full sync: for a tenant without selective sync (the stub's oldfarm, its subscription renewed here)
 * the main screen's first sync opens the v1 screen (SyncActivity), which runs SyncService (ActualSyncService)
 * against the stub server: it stores the server's trial with its plots and observation, uploads the database of a
 * device support asks for, and tells the server's refusals (tenant expired, version out of date, 401) and a network
 * error; the background run (SyncWorker) leaves the sync to that screen while it is visible.
 */
@RunWith(RobolectricTestRunner::class)
class FullSyncJobTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val steps = AppSteps(compose)

    @Test
    fun backgroundRunSkipsWhileTheScreenIsVisible() {
        val first = openFirstSync()
        // Its subscription ended meanwhile: the server answers the background run at once, nothing to save.
        renew("2024-03-31")
        ActivityScenario.launch<SyncActivity>(first).use {
            shadowOf(Looper.getMainLooper()).idle()
            backend.server.clearRequests()
            assertEquals(ListenableWorker.Result.success(), runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() })
            assertTrue(backend.server.requests().none { it.uri().startsWith("/api/t/oldfarm/v1/sync/") })
        }
        runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() }
        assertTrue(backend.server.requests().any { it.method() == "POST" && it.uri().matches(Regex("/api/t/oldfarm/v1/sync/(\\?.*)?")) })
    }

    @Test
    fun firstSyncStoresTheServersTrial() {
        // The company gives Old Farm a copy of the maize trial on the server, with its plots, visit and observation.
        backend.server.edit { data ->
            val trial = data.withArray("tenants").first { it["slug"].asText() == "acme" }["trials"][0].deepCopy<ObjectNode>()
            (data.withArray("tenants").first { it["slug"].asText() == "oldfarm" } as ObjectNode).putArray("trials").add(trial)
        }
        ActivityScenario.launch<SyncActivity>(openFirstSync()).use {
            steps.runStartedSync()
            assertTrue(SyncService.getSyncState().isSuccess)
            assertEquals("Maize hybrid yield 2025", Dao.trial.queryForId("101")?.name)
            assertEquals(4L, Dao.plot.countOf())
            assertEquals(1L, Dao.fact.countOf())
        }
    }

    @Test
    fun flaggedDeviceUploadsItsDatabaseForSupport() {
        val first = openFirstSync()
        // The device syncs once: its database holds the tenant's data.
        ActivityScenario.launch<SyncActivity>(first).use { steps.runStartedSync() }
        // Support asks for this device's database on its next sync; the screen's sync sends it (UploadWorker, to
        // Firebase Storage) before the data, then confirms it to the server.
        val device = Device(app).device_identifier
        tenant { it.withObject("devices").putObject(device).put("upload_db_on_next_sync", true) }
        // Robolectric has no job scheduler: WorkManager runs the app's upload work as soon as it is enqueued.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The storage stand-in's bucket is the stub server's file store.
        fun databases() = backend.server.data()["files"].fields().asSequence().filter { it.key.matches(Regex("production/oldfarm/info/v1_wm_[-0-9a-f]{36}\\.db")) }
        ActivityScenario.launch<SyncActivity>(first).use { steps.runStartedSync() }
        assertTrue(databases().any { it.value["size"].asLong() > 0 })
        assertTrue(backend.server.requests().any { it.method() == "POST" && it.uri() == "/api/t/oldfarm/v1/sync/confirm_database_uploaded/" })
    }

    @Test
    fun serverRefusalsAreToldOnTheScreen() {
        val first = openFirstSync()
        // Its subscription ended: the server answers the sync (with sync_back, its answers gzipped) 400, tenant expired.
        renew("2024-03-31")
        assertTold(first, R.string.sync_error_tenant_expired)
        // Renewed, but the tenant now requires a newer app: 400, version out of date.
        renew("2099-12-31")
        tenant { (it["min_version"] as ObjectNode).put("android_number", 999_999).put("android_name", "999.0.0") }
        assertTold(first, R.string.sync_error_version_out_of_date)
        tenant { (it["min_version"] as ObjectNode).put("android_number", 402).put("android_name", "1.0.0") }
        // Anna's account was removed on the server: her ID token is refused, 401.
        var anna: ObjectNode? = null
        backend.server.edit { data -> data.withArray("users").elements().let { users ->
            while (users.hasNext()) users.next().takeIf { it["uid"].asText() == "u-anna" }?.let { anna = it as ObjectNode; users.remove() }
        } }
        try {
            assertTold(first, R.string.sync_error_auth)
        } finally {
            backend.server.edit { it.withArray("users").add(anna) }
        }
        // The server can't be reached: a network error. It comes back on its address (with its seed data) afterwards.
        val port = URI(backend.server.baseUrl()).port
        backend.server.stop()
        try {
            assertTold(first, R.string.error_network)
        } finally {
            backend.server = StubServer.start(port)
        }
    }

    /** Opens the sync screen, runs its sync against the server and waits for the message it shows. */
    private fun assertTold(screenIntent: Intent, message: Int) {
        ActivityScenario.launch<SyncActivity>(screenIntent).use { screen ->
            steps.runStartedSync()
            val messages = listOf(message, R.string.error_network, R.string.sync_error_unknown).map { app.getString(it) }
            var shown = emptyList<String>()
            compose.waitUntil(TIMEOUT) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                screen.onActivity { shown = it.window.decorView.texts() }
                shown.any { it in messages }
            }
            assertTrue(shown.toString(), messages[0] in shown)
        }
    }

    private fun View.texts(): List<String> = when {
        !isShown -> emptyList()
        this is TextView -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /** Sign-in as anna, organization Old Farm Research, and the main screen's first sync: the intent of the screen it opens. */
    private fun openFirstSync(): Intent {
        renew("2099-12-31")
        val tenants = ActivityScenario.launch<Activity>(launcher()).use {
            compose.waitForIdle()
            compose.onAllNodes(hasSetTextAction()).get(0).performTextInput("anna@acme.example")
            compose.onAllNodes(hasSetTextAction()).get(1).performTextInput("anna-pass-1")
            compose.onNodeWithText(app.getString(R.string.login_sign_in_with_email)).performScrollTo().performClick()
            compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText("Old Farm Research").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Old Farm Research").performClick()
            waitForStarted(SelectTenantActivity::class.java)
        }
        // The user allows notifications when the main screen asks, and the device has room: the first sync goes on.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000)
        val main = ActivityScenario.launch<Activity>(Intent(tenants).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).use {
            waitForStarted(MainActivity::class.java)
        }
        return ActivityScenario.launch<Activity>(Intent(main).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).use {
            Intent(waitForStarted(SyncActivity::class.java)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /** Changes the stub's oldfarm tenant, as the company's staff would on the server. */
    private fun tenant(change: (ObjectNode) -> Unit) = backend.server.edit { data ->
        change(data.withArray("tenants").first { it["slug"].asText() == "oldfarm" } as ObjectNode)
    }

    private fun renew(until: String) = tenant { it.put("expiration_date", until) }

    private fun launcher(): Intent =
        app.packageManager.getLaunchIntentForPackage(app.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private val started = mutableListOf<Intent>()

    private fun waitForStarted(type: Class<out Activity>): Intent {
        compose.waitUntil(TIMEOUT) {
            shadowOf(Looper.getMainLooper()).idle()
            while (true) started += shadowOf(app).nextStartedActivity ?: break
            started.any { it.component?.className == type.name }
        }
        return started.first { it.component?.className == type.name }
    }

    companion object {
        private const val TIMEOUT = AppSteps.TIMEOUT

        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
