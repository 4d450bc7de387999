package com.belvania.fieldtrials.overview

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.belvania.fieldtrials.AppSteps
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.activities.SelectTenantActivity
import com.belvania.fieldtrials.activities.SyncActivity
import com.belvania.fieldtrials.mvvm.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs

/**
 * The overview on a trial the v1 sync stored: the stub's oldfarm gets a copy of the maize trial, anna syncs it
 * (SyncActivity's SyncService), enters a value in the overview of its visit, syncs it up, and a later download
 * brings it back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h1920dp")
class SyncedOverviewJobTest {

    @get:Rule
    val compose = createEmptyComposeRule()
    private val steps = AppSteps(compose)

    @Test
    fun `a value entered in the overview of a synced trial is synced and downloaded again`() {
        SyncedTrial.giveOldFarmTheMaizeTrial(backend.server)
        val sync = firstSync()
        // The sync fills the shared store, which the overview, its filters and the site selection read.
        ActivityScenario.launch<Activity>(sync).use { steps.runStartedSync() }

        OverviewScreen(OverviewScreen.intent(VISIT)).use { screen ->
            assertEquals("18.5", screen.value(screen.cells("Plant height")[0]))
            // The trial asks for a location within 20 m; the device has no fix, and the user goes on without it.
            screen.tap(screen.cells("Plant height")[0])
            screen.onScreen { screen.dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
            screen.idle()
            screen.type("150")
            screen.tap(screen.byId(R.id.button_action))
            screen.waitUntil { plantHeight() == "150" }
        }
        assertNotEquals("synced", fact("state"))

        // The sync sends the value (the server bumps the trial's version) and downloads the trial again with it.
        ActivityScenario.launch<Activity>(sync).use { steps.runStartedSync() }
        val trial = backend.server.data()["tenants"].first { it["slug"].asText() == "oldfarm" }["trials"][0]
        assertEquals("150", trial["facts"].first { it["id"].asText() == "$FACT" }["mes_401"].asText())
        assertEquals(trial["version"].asText(), SyncedTrial.texts("SELECT version FROM Trial WHERE id = 101").single())
        assertEquals("synced", fact("state"))
        OverviewScreen(OverviewScreen.intent(VISIT)).use { screen ->
            assertEquals("150", screen.value(screen.cells("Plant height")[0]))
        }
    }

    /** A column of the stored observation (plant height is mes_1). */
    private fun fact(column: String) = SyncedTrial.texts("SELECT $column FROM Fact WHERE id = ?", "$FACT").singleOrNull()

    private fun plantHeight() = fact("mes_1")

    /** anna signs in to Old Farm Research; the main screen's first sync opens the sync screen: its intent. */
    private fun firstSync(): Intent {
        val tenants = steps.openLauncher().use {
            steps.signIn("anna@acme.example", "anna-pass-1", "Old Farm Research")
            steps.waitForStarted(SelectTenantActivity::class.java)
        }
        shadowOf(steps.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000)
        val main = steps.open(tenants).use { steps.waitForStarted(MainActivity::class.java) }
        return steps.open(main).use { steps.waitForStarted(SyncActivity::class.java) }
    }

    companion object {
        const val VISIT = "5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1c01"
        val FACT: java.util.UUID = java.util.UUID.fromString("5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1f01")

        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
