package com.belvania.fieldtrials.create

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.inappmessaging.storage.EventDao
import app.inappmessaging.storage.SyncDao
import app.models.DimensionModel
import app.models.SiteModel
import app.models.SyncState
import app.sync11.SyncState2
import app.sync7.SyncController
import base.BaseActivity
import com.belvania.fieldtrials.AppSteps
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.activities.TrialDetailActivity
import com.belvania.fieldtrials.createsite.CreateSiteRouterActivity
import com.belvania.fieldtrials.mvvm.ui.MainActivity
import com.belvania.fieldtrials.overview.SyncedTrial
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Create site from the launcher: anna signs in (Acme Seeds, selective sync on, or Old Farm Research,
 * v1), syncs the maize trial and opens it from the trial list; its visits tab (the site selection) has Create site,
 * which opens the form (CreateSiteRouterActivity); Save with no name shows the required-field error, then name, country
 * and source site (the trial's sites, those of its plot-defining site meta) and, where the tenant's sites have one, a
 * location from the map screen; Save stores the site as a draft with its source site and closes the form.
 */
@RunWith(RobolectricTestRunner::class)
class CreateJobsTest {

    @get:Rule
    val compose = createEmptyComposeRule()
    private val steps = AppSteps(compose)
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private inline fun <reified T : Any> store(): T = GlobalContext.get().get()

    @Test
    fun createSiteOfASelectiveTenantStoresTheSiteWithItsSourceSite() {
        val sync = steps.openFirstSync()
        steps.choose(SyncedTrial.TRIAL)
        val controller = GlobalContext.get().get<SyncController>()
        steps.open(sync).use { compose.waitUntil(60_000) { idle(); controller.getState().value is SyncState2.Done } }
        createSite(steps.waitForStarted(MainActivity::class.java), withLocation = true)
    }

    /** The same for a v1 tenant (Old Farm Research, given the maize trial; its sites have no location), after its sync. */
    @Test
    fun createSiteOfAV1TenantStoresTheSiteWithItsSourceSite() {
        SyncedTrial.giveOldFarmTheMaizeTrial(backend.server)
        steps.syncAsV1Tenant()
        createSite(steps.mainScreen, withLocation = false)
    }

    /** From the main screen: the trial, its visits tab's Create site, the form filled and saved; the stored site. */
    private fun createSite(main: Intent, withLocation: Boolean) {
        val detail = steps.open(main).use {
            steps.waitForText(TRIAL_NAME)
            compose.onNodeWithText(TRIAL_NAME).performClick()
            steps.waitForStarted(TrialDetailActivity::class.java)
        }
        val create = steps.open(detail).use { scenario ->
            val activity = activityOf(scenario)
            // The pager opens on its last page, the visits (the trial's site selection).
            waitFor { views(activity.window.decorView).filterIsInstance<TabLayout>().singleOrNull()?.tabCount == 3 }
            waitFor { views(activity.window.decorView).any { it.id == R.id.mainActionButton && it.isShown } }
            val button = views(activity.window.decorView).first { it.id == R.id.mainActionButton && it.isShown } as TextView
            assertEquals(app.getString(R.string.create_site), button.text.toString())
            button.performClick()
            steps.waitForStarted(CreateSiteRouterActivity::class.java)
        }
        assertEquals(SyncedTrial.TRIAL, create.getIntExtra("trial_id", 0))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        steps.open(create).use { scenario ->
            val activity = activityOf(scenario)
            // The source sites: none chosen, then the trial's two sites.
            val sources = activity.find<Spinner>(R.id.source_site)
            waitFor { (sources.adapter?.count ?: 0) == 3 }
            activity.find<View>(R.id.save).performClick()
            idle()
            assertEquals(app.getString(R.string.required_field_error), activity.find<TextView>(R.id.name_error).text.toString())

            activity.find<EditText>(R.id.name).setText("East field")
            sources.setSelection(1)
            if (withLocation) {
                activity.find<Spinner>(R.id.country).setSelection(1)
                locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.1; longitude = 5.2 })
                idle()
                assertEquals(52.1, (activity as BaseActivity).locationTracker.lastLocation.toMapLatLng().latitude, 1e-6)
                activity.find<EditText>(R.id.location).requestFocus()
                idle()
                activity.find<View>(R.id.map_view) // the map screen
                activity.find<View>(R.id.save).performClick() // the map screen's Done
                idle()
                assertEquals("52.100 5.200", activity.find<EditText>(R.id.location).text.toString())
            }
            activity.find<View>(R.id.save).performClick()
            waitFor { activity.isFinishing }
        }
        val dimension = store<SyncDao>().getAll().map { it as DimensionModel }.single { it.name == "East field" }
        assertEquals(SyncState.DRAFT, dimension.state)
        val site = store<EventDao>().getAll().map { it as SiteModel }.single { it.id == dimension.id }
        assertEquals("d-site-1", site.sourceSiteId)
        if (withLocation) {
            assertEquals(52.1, site.latitude!!, 1e-6)
            assertEquals(5.2, site.longitude!!, 1e-6)
            assertTrue(site.countryId != null)
        }
    }

    private fun activityOf(scenario: ActivityScenario<Activity>): Activity {
        lateinit var activity: Activity
        scenario.onActivity { activity = it }
        return activity
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun <T : View> Activity.find(id: Int): T = findViewById<T>(id)!!

    /** Runs what is due on the main looper, with the next frames (layout passes) too. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Lets the main looper run what the app posted (store reads and writes run on Dispatchers.IO) until the check holds. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + AppSteps.TIMEOUT
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    companion object {
        private const val TRIAL_NAME = "Maize hybrid yield 2025"

        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
