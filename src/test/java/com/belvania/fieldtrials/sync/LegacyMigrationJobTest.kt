package com.belvania.fieldtrials.sync

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Environment
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import app.inappmessaging.storage.ContentProvider
import app.inappmessaging.storage.DeliveryDao
import app.models.SyncState
import app.models.FeedbackModel as SharedFeedback
import app.models.TenantModel
import com.belvania.fieldtrials.AppSteps
import com.belvania.fieldtrials.MigrationSplashActivity
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.overview.SyncedTrial
import com.belvania.fieldtrials.activities.SelectTenantActivity
import com.belvania.fieldtrials.activities.SyncActivity
import com.belvania.fieldtrials.feedback.FeedbackModel
import com.belvania.fieldtrials.mvvm.ui.MainActivity
import com.belvania.fieldtrials.sync.services.SyncService
import com.belvania.fieldtrials.utils.Dao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/**
 * The v1/v2 store split as the code has it: a tenant without selective sync keeps its trials in the legacy (OrmLite)
 * store, which the v1 sync writes; the next start of the signed-in user runs the legacy-to-shared migration
 * (MigrationSplashActivity): the legacy tenant is seeded into the shared store, what waits in the legacy store goes up
 * with the v1 upload (no sync back), the legacy store is emptied, and the main screen's first sync (v1) fills it again.
 */
@RunWith(RobolectricTestRunner::class)
class LegacyMigrationJobTest {

    @get:Rule
    val compose = createEmptyComposeRule()
    private val steps = AppSteps(compose)

    @Test
    fun `a v1 tenant's next start uploads the legacy store, empties it and syncs the trial again`() {
        SyncedTrial.giveOldFarmTheMaizeTrial(backend.server)
        val main = signInToOldFarm()
        val sync = steps.open(main).use { waitForNew(SyncActivity::class.java) }
        ActivityScenario.launch<Activity>(sync).use { steps.runStartedSync() }
        assertNotNull(Dao.trial.queryForId("101"))
        // A message the user sent waits as a draft in the shared store, which the v1 upload sends too: the sync its
        // saving starts did not run (the device was offline).
        FeedbackModel().apply { message = "Rows 3 and 4 were flooded." }.save()
        compose.waitUntil(AppSteps.TIMEOUT) { steps.idle(); shadowOf(steps.app).nextStartedService?.component?.className == SyncService::class.java.name }
        assertEquals(listOf(SyncState.DRAFT), KoinJavaComponent.get<DeliveryDao>(DeliveryDao::class.java).getAll().map { (it as SharedFeedback).state })

        // The v1 sync now writes the shared store too; an app from before it left the tenant in the legacy store only.
        val tenantStore = KoinJavaComponent.get<ContentProvider>(ContentProvider::class.java)
        tenantStore.reset()

        steps.runWorkInAppProcess()
        backend.server.clearRequests()
        val next = steps.openLauncher().use { launcher ->
            val splash = waitForNew(MigrationSplashActivity::class.java)
            ActivityScenario.launchActivityForResult<Activity>(splash).use { scenario ->
                compose.waitUntil(60_000) { steps.idle(); var done = false; scenario.onActivity { done = it.isFinishing }; done }
                assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            }
            launcher.onActivity { shadowOf(it).receiveResult(splash, Activity.RESULT_OK, null) }
            waitForNew(MainActivity::class.java)
        }
        assertTrue(backend.server.requests().any { it.method == "POST" && it.uri == "/api/t/oldfarm/v1/sync/?sync_back=false" })
        val oldfarm = backend.server.data()["tenants"].first { it["slug"].asText() == "oldfarm" }
        assertEquals(listOf("Rows 3 and 4 were flooded."), oldfarm["feedbacks"].map { it["message"].asText() })
        assertEquals("oldfarm", (tenantStore.get() as TenantModel).slug)
        assertNull(Dao.trial.queryForId("101"))
        assertEquals(0L, Dao.feedback.countOf())

        // No sync attempted since the migration: the main screen starts the v1 sync, which downloads the trial again.
        assertTrue(next.getBooleanExtra("startSync", false))
        val syncAgain = steps.open(next).use { waitForNew(SyncActivity::class.java) }
        ActivityScenario.launch<Activity>(syncAgain).use { steps.runStartedSync() }
        assertNotNull(Dao.trial.queryForId("101"))
    }

    /** anna signs in to Old Farm Research (selective sync off): the main screen's intent. */
    private fun signInToOldFarm(): Intent {
        val tenants = steps.openLauncher().use {
            steps.signIn("anna@acme.example", "anna-pass-1", "Old Farm Research")
            waitForNew(SelectTenantActivity::class.java)
        }
        shadowOf(steps.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000)
        return steps.open(tenants).use { waitForNew(MainActivity::class.java) }
    }

    private val seen = mutableMapOf<String, Int>()

    /** Waits until the app started [type] once more than before: that intent. */
    private fun waitForNew(type: Class<out Activity>): Intent {
        val name = type.name
        val before = seen[name] ?: 0
        compose.waitUntil(AppSteps.TIMEOUT) { steps.idle(); steps.startedActivities().count { it.component?.className == name } > before }
        seen[name] = before + 1
        return steps.startedActivities().filter { it.component?.className == name }[before]
    }

    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
