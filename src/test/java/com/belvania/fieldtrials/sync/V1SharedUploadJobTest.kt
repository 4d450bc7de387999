package com.belvania.fieldtrials.sync

import android.Manifest
import android.app.Activity
import android.os.Environment
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.data.DataQuery
import app.models.EntryDimensionModel
import app.models.FactMeasurementModel
import app.models.FactMeasurementValue
import app.models.FactModel
import app.models.MeasurementType2
import app.models.SyncState
import com.belvania.fieldtrials.AppSteps
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.activities.SelectTenantActivity
import com.belvania.fieldtrials.activities.SyncActivity
import com.belvania.fieldtrials.mvvm.ui.MainActivity
import com.belvania.fieldtrials.overview.SyncedTrial
import com.belvania.fieldtrials.sync.services.SyncService
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/**
 * Issue 8, the store split: the v1 sync of a tenant without selective sync (Old Farm) sends what waits in the shared
 * store (app/sync9 SyncPayloadBuilder) and marks it synced after the server's answer.
 */
@RunWith(RobolectricTestRunner::class)
class V1SharedUploadJobTest {

    @get:Rule
    val compose = createEmptyComposeRule()
    private val steps = AppSteps(compose)

    @Test
    fun `a value stored in the shared store goes up with the next v1 sync`() {
        SyncedTrial.giveOldFarmTheMaizeTrial(backend.server)
        val tenants = steps.openLauncher().use {
            steps.signIn("anna@acme.example", "anna-pass-1", "Old Farm Research")
            steps.waitForStarted(SelectTenantActivity::class.java)
        }
        shadowOf(steps.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000)
        val main = steps.open(tenants).use { steps.waitForStarted(MainActivity::class.java) }
        val sync = steps.open(main).use { steps.waitForStarted(SyncActivity::class.java) }
        ActivityScenario.launch<Activity>(sync).use { steps.runStartedSync() }

        // anna measures plot 102's height (trait 401, internal order 1) in the visit: the store keeps it for the sync.
        val now = Clock.System.now()
        val height = FactMeasurementModel(null, 401, 1, FactMeasurementValue.create(MeasurementType2.DECIMAL, "42.5", false, 1))
        runBlocking {
            GlobalContext.get().get<DataQuery>().load(FactModel(FACT, now, now, null, null, null, null, null, null, listOf("mes_401"),
                SyncState.COMMITTED, false, false, false, FACT, listOf(EntryDimensionModel(1, 1, "d-site-1"),
                EntryDimensionModel(2, 2, "d-var-2"), EntryDimensionModel(3, 3, "d-rep-1")), listOf(height), "d-site-1",
                VISIT, null, 201), null)
        }
        assertEquals("committed", state())

        ActivityScenario.launch<Activity>(sync).use { steps.runStartedSync() }
        assertTrue(SyncService.getSyncState().isSuccess)
        val trial = backend.server.data()["tenants"].first { it["slug"].asText() == "oldfarm" }["trials"][0]
        val sent = trial["facts"].first { it["id"].asText() == FACT }
        assertEquals("42.5" to "d-var-2", sent["mes_401"].asText() to sent["dim_2"].asText())
        assertEquals("synced", state())
    }

    private fun state(): String = GlobalContext.get().get<SqlDriver>().executeQuery(null, "SELECT state FROM Fact WHERE id = ?",
        { cursor -> cursor.next(); QueryResult.Value(cursor.getString(0)!!) }, 1) { bindString(0, FACT) }.value

    companion object {
        private const val FACT = "7a1d9c3e-5b2f-4e60-8d17-3c9b2a6f0e42"
        /** The trial's one visit. */
        private const val VISIT = "5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1c01"

        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
