package com.belvania.fieldtrials.sync

import android.Manifest
import android.app.Activity
import android.os.Environment
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.EventDao
import app.inappmessaging.storage.ExperimentDao
import app.inappmessaging.storage.GroupDao
import app.inappmessaging.storage.ImpressionDao
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.StorageDao
import app.inappmessaging.storage.StoreDao
import app.models.BrameTorModel
import app.models.MeasurementType2
import app.models.ScheduledVisitModel
import app.models.SiteModel
import app.models.VisitModel
import app.trial3.Extra
import com.belvania.fieldtrials.AppSteps
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.activities.SelectTenantActivity
import com.belvania.fieldtrials.activities.SyncActivity
import com.belvania.fieldtrials.mvvm.ui.MainActivity
import com.belvania.fieldtrials.overview.SyncedTrial
import com.belvania.fieldtrials.sync.services.SyncService
import com.belvania.fieldtrials.utils.Dao
import com.fasterxml.jackson.databind.node.ObjectNode
import org.junit.Assert.assertEquals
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
 * The store split: the v1 sync of a tenant without selective sync (Old Farm) saves the server's
 * answer into the OrmLite store as before and, through StoreSynchronizer, into the shared store the main screen's
 * lists, the site selection and the overview read: the trial, its sites, scheduled visits, visit, measurement metas, plots,
 * the fact's value and an extra; a second sync writes them again, and a trial removed on the server leaves it.
 */
@RunWith(RobolectricTestRunner::class)
class V1SharedStoreJobTest {

    @get:Rule
    val compose = createEmptyComposeRule()
    private val steps = AppSteps(compose)

    private inline fun <reified T : Any> store(): T = KoinJavaComponent.get(T::class.java)

    @Test
    fun `the v1 sync's trial, sites and visits land in the shared store`() {
        SyncedTrial.giveOldFarmTheMaizeTrial(backend.server)
        backend.server.edit { data ->
            (data.withArray("tenants").first { it["slug"].asText() == "oldfarm" }["trials"][0] as ObjectNode).withArray("extras")
                .addObject().put("id", EXTRA).put("dataset_id", 201).put("fact_id", FACT)
                .put("visit_id", "5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1c01").put("reference_dim_id", "d-site-1")
                .put("timestamp", "2025-05-04T07:42:00Z").put("created_timestamp", "2025-05-04T07:42:00Z")
                .put("history_id", EXTRA).put("deleted", false).put("comment", "Lodging").putNull("file_name").putNull("file_url")
                .putNull("measurement_meta_id").putNull("location")
        }
        val tenants = steps.openLauncher().use {
            steps.signIn("anna@acme.example", "anna-pass-1", "Old Farm Research")
            steps.waitForStarted(SelectTenantActivity::class.java)
        }
        shadowOf(steps.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000)
        val main = steps.open(tenants).use { steps.waitForStarted(MainActivity::class.java) }
        val sync = steps.open(main).use { steps.waitForStarted(SyncActivity::class.java) }
        // The company edits the trial before the second sync, which deletes its rows in the shared store and writes them
        // again.
        repeat(2) { round ->
            if (round == 1) backend.server.edit { data ->
                (data.withArray("tenants").first { it["slug"].asText() == "oldfarm" }["trials"][0] as ObjectNode).put("version", "2")
            }
            ActivityScenario.launch<Activity>(sync).use { steps.runStartedSync() }
            assertTrue(SyncService.getSyncState().isSuccess)

            assertEquals("Maize hybrid yield 2025", Dao.trial.queryForId("101")?.name)
            assertEquals("Maize hybrid yield 2025", store<ExperimentDao>().getExperiment(101).name)
            assertEquals(listOf("d-site-1", "d-site-2"), store<EventDao>().getAll().map { (it as SiteModel).id }.sorted())
            assertEquals(listOf(701, 702), store<ImpressionDao>().getAll().map { (it as ScheduledVisitModel).id }.sorted())
            assertEquals(listOf(401, 402, 403, 404, 405), store<GroupDao>().getAll().map { (it as BrameTorModel).id }.sorted())
            assertEquals(4, store<AnalyticsDao>().countAnalyticsById(101))
            val visit = store<StoreDao>().getAll().map { it as VisitModel }.single()
            assertEquals(701 to "d-site-1", visit.scheduledVisitId to visit.siteId)
            // The fact's plant height (measurement order 1) and the extra on it.
            assertEquals("18.5", store<StorageDao>().openStorage(FACT, 1, MeasurementType2.DECIMAL)?.value)
            val extra = store<QueueDao>().listQueue().map { it as Extra }.single()
            assertEquals(Triple(EXTRA, FACT, "Lodging"), Triple(extra.id, extra.factId, extra.comment))
        }
        // The company removes the trial: the next sync prunes it from the shared store.
        backend.server.edit { data ->
            (data.withArray("tenants").first { it["slug"].asText() == "oldfarm" }["trials"][0] as ObjectNode).put("deleted", true)
        }
        ActivityScenario.launch<Activity>(sync).use { steps.runStartedSync() }
        assertTrue(SyncService.getSyncState().isSuccess)
        assertEquals(emptyList<Any>(), store<ExperimentDao>().getAll() + store<EventDao>().getAll() + store<GroupDao>().getAll())
        assertEquals(0, store<AnalyticsDao>().countAnalyticsById(101))
    }

    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()

        private const val FACT = "5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1f01"
        private const val EXTRA = "5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1e01"
    }
}
