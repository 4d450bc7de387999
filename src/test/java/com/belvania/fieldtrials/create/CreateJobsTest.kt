package com.belvania.fieldtrials.create

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.ContentProvider
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.EventDao
import app.inappmessaging.storage.ReadMarker
import app.inappmessaging.storage.SetDao
import app.inappmessaging.storage.SyncDao
import app.inappmessaging.storage.TableDao
import app.models.CountryModel
import app.models.DatasetDimensionMetaLimitModel
import app.models.DatasetDimensionMetaModel
import app.models.DatasetModel
import app.models.DimensionMetaModel
import app.models.DimensionModel
import app.models.EntryDimensionModel
import app.models.PlotModel
import app.models.SiteModel
import app.models.SyncState
import app.models.TenantModel
import base.BaseActivity
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.activities.CreateDimensionActivity
import com.belvania.fieldtrials.createplot.CreatePlotActivity
import com.belvania.fieldtrials.createsite.CreateSiteRouterActivity
import com.belvania.fieldtrials.grid.PlotGridActivity
import com.belvania.fieldtrials.views.widgets.MaterialBestSpinner
import com.rengwuxian.materialedittext.MaterialEditText
import kotlinx.datetime.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Issue 9: create a site (CreateSiteRouterActivity, started with the trial id as AppNavigator.navigateToCreateSite and
 * the site selection do), create a dimension (CreateDimensionActivity, with the extras the measurement form sends),
 * and the plot grid picker (PlotGridActivity). The synced trial they work on is put into the app's own stores, as
 * a sync stores it (the sync is another part): dataset 100 of trial 7, its site meta with site "North field".
 */
@RunWith(RobolectricTestRunner::class)
class CreateJobsTest {

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private inline fun <reified T : Any> store(): T = GlobalContext.get().get()

    /**
     * Name, country and source site typed and picked; the location field opens the map screen, which takes the GPS
     * fix; Save stores the site as a draft (marked for sync) with that location and closes the screen.
     */
    @Test
    fun createSiteStoresTheDraftSite() {
        seedTrial()
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        openCreateSite().use { scenario ->
            val activity = activityOf(scenario)
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -1.2921; longitude = 36.8219 })
            idle()
            assertEquals(-1.2921, (activity as BaseActivity).locationTracker.lastLocation.toMapLatLng().latitude, 1e-6)
            activity.find<EditText>(R.id.name).setText("South field")
            activity.find<android.widget.Spinner>(R.id.country).setSelection(1)
            activity.find<android.widget.Spinner>(R.id.source_site).setSelection(1)
            idle()
            activity.find<EditText>(R.id.location).requestFocus()
            idle()
            activity.find<android.view.View>(R.id.map_view) // the map screen
            activity.find<android.view.View>(R.id.save).performClick() // the map screen's Done
            idle()
            assertEquals("-1.292 36.822", activity.find<EditText>(R.id.location).text.toString())
            activity.find<android.view.View>(R.id.save).performClick()
            waitFor { activity.isFinishing }
        }
        val dimension = store<SyncDao>().getAll().map { it as DimensionModel }.single { it.name == "South field" }
        assertEquals(SyncState.DRAFT, dimension.state)
        val site = store<EventDao>().getAll().map { it as SiteModel }.single { it.id == dimension.id }
        assertEquals(-1.2921, site.latitude!!, 1e-6)
        assertEquals(36.8219, site.longitude!!, 1e-6)
        assertEquals(KENYA, site.countryId)
        assertEquals("site-1", site.sourceSiteId)
    }

    /** Save with no name: the form shows the required-field error under the name, stays open and stores nothing. */
    @Test
    fun createSiteRefusesAMissingName() {
        seedTrial()
        openCreateSite().use { scenario ->
            val activity = activityOf(scenario)
            activity.find<android.widget.Spinner>(R.id.source_site).setSelection(1)
            idle()
            activity.find<android.view.View>(R.id.save).performClick()
            idle()
            assertEquals(app.getString(R.string.required_field_error), activity.find<TextView>(R.id.name_error).text.toString())
            assertFalse(activity.isFinishing)
        }
        assertEquals(listOf("site-1"), store<EventDao>().getAll().map { (it as SiteModel).id })
    }

    /** A name of 191 characters, the most allowed, is stored as a draft dimension and returned (result code 2). */
    @Test
    fun createDimensionReturnsTheNewDimension() {
        val name = "V".repeat(191)
        openCreateDimension().use { scenario ->
            val activity = activityOf(scenario)
            activity.find<EditText>(R.id.site_edit_name).setText("  $name ")
            activity.find<android.view.View>(R.id.site_save_btn).performClick()
            waitFor { activity.isFinishing }
            val result = shadowOf(activity)
            assertEquals(2, result.resultCode)
            assertEquals(name, result.resultIntent.getStringExtra("dim_name_extra"))
            val id = result.resultIntent.getStringExtra("dim_id_extra")
            assertEquals(1000, result.resultIntent.getIntExtra("ddm_id_extra", 0))
            val stored = store<SyncDao>().getAll().map { it as DimensionModel }.single { it.id == id }
            assertEquals(name, stored.name)
            assertEquals(VARIETY, stored.dimensionMetaId)
            assertEquals(SyncState.DRAFT, stored.state)
        }
    }

    /** An empty name and a name over 191 characters are refused with their errors; nothing is returned. */
    @Test
    fun createDimensionRefusesEmptyAndTooLongNames() {
        openCreateDimension().use { scenario ->
            val activity = activityOf(scenario)
            val nameField = activity.find<MaterialEditText>(R.id.site_edit_name)
            nameField.setText("   ")
            activity.find<android.view.View>(R.id.site_save_btn).performClick()
            assertEquals(app.getString(R.string.error_name_required), nameField.error?.toString())
            nameField.setText("V".repeat(192))
            activity.find<android.view.View>(R.id.site_save_btn).performClick()
            assertEquals(app.getString(R.string.error_name_too_long), nameField.error?.toString())
            idle()
            assertFalse(activity.isFinishing)
            assertNull(shadowOf(activity).resultIntent)
        }
    }

    /** The grid shows the trial's plots by site; tapping one returns its id (result code 3). */
    @Test
    fun plotGridReturnsThePickedPlot() {
        seedTrial()
        store<AnalyticsDao>().addAll(listOf(plot("plot-1", 1), plot("plot-2", 2)))
        val intent = Intent(app, PlotGridActivity::class.java)
            .putExtra("dataset_id", DATASET)
            .putStringArrayListExtra("dimension_ids", arrayListOf())
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            val activity = activityOf(scenario)
            val pager = activity.find<ViewPager>(R.id.view_pager)
            waitFor { (pager.adapter?.count ?: 0) > 0 && pager.findViewById<RecyclerView>(R.id.recycler_view)?.findViewHolderForAdapterPosition(1) != null }
            assertEquals("North field", pager.adapter!!.getPageTitle(0))
            pager.find<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            assertTrue(activity.isFinishing)
            assertEquals(3, shadowOf(activity).resultCode)
            assertEquals("plot-2", shadowOf(activity).resultIntent.getStringExtra("plot_id"))
        }
    }

    /**
     * From a plot template (as the measurement form sends it), Save with nothing picked stays on the screen with an
     * error; with the template's variety picked it adds a plot with the template's dimensions to the plot store the
     * form reads, and returns its id (RESULT_OK) with no created dimension.
     */
    @Test
    fun createPlotFromTemplateWithAnExistingDimension() {
        seedPlotTemplate()
        val intent = Intent(app, CreatePlotActivity::class.java)
            .putExtra("plot_template_id_extra", "plot-1")
            .putExtra("ddm_id_extra", 1001)
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            val activity = activityOf(scenario)
            val spinner = activity.find<MaterialBestSpinner<String>>(R.id.spi_dimension)
            waitFor { (spinner.adapter?.count ?: 0) > 0 }
            assertEquals(listOf("Hybrid 1", "Create new variety"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
            activity.find<android.view.View>(R.id.btn_save).performClick()
            assertEquals(app.getString(R.string.select_an_option), spinner.error?.toString())
            assertFalse(activity.isFinishing)

            spinner.onItemClickListener.onItemClick(null, null, 0, 0L)
            activity.find<android.view.View>(R.id.btn_save).performClick()
            waitFor { activity.isFinishing }
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            val result = shadowOf(activity).resultIntent
            assertNull(result.getStringExtra("dim_id"))
            val plot = store<AnalyticsDao>().listAnalyticsById(TRIAL, 0, mapOf(0 to SITE, 1 to VARIETY), null)
                .single { it.id == result.getStringExtra("plot_id") }
            assertEquals(setOf("site-1", "var-1"), plot.dimensions.map { it.dimensionId }.toSet())
            assertTrue(plot.isCustomerPlot)
        }
    }

    /** The intent AppNavigator.navigateToCreateSite and the site selection start the screen with. */
    private fun openCreateSite(): ActivityScenario<Activity> {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val scenario = ActivityScenario.launch<Activity>(Intent(app, CreateSiteRouterActivity::class.java).putExtra("trial_id", TRIAL))
        val activity = activityOf(scenario)
        // The form is filled once the store has answered.
        waitFor { (activity.find<android.widget.Spinner>(R.id.source_site)?.adapter?.count ?: 0) > 1 }
        return scenario
    }

    /** The extras the measurement form (app/photos/MeasurementFragment.onCreateValue) sends for a dataset dimension meta. */
    private fun openCreateDimension(): ActivityScenario<Activity> = ActivityScenario.launch(
        Intent(app, CreateDimensionActivity::class.java)
            .putExtra("trial_id_extra", TRIAL)
            .putExtra("ddm_id_extra", 1000)
            .putExtra("dm_id_extra", VARIETY)
            .putExtra("dm_name_extra", "Variety")
            .putExtra("item_position_extra", 0)
    )

    private fun seedTrial() {
        store<ContentProvider>().setSource(TenantModel(1, "Acme Seeds", "acme", null, false, true, true, false, true, emptyList()))
        store<TableDao>().addAll(listOf(DimensionMetaModel(SITE, "Site", "site", false), DimensionMetaModel(VARIETY, "Variety", "variety", false)))
        store<SetDao>().replaceAll(listOf(DatasetModel(DATASET, "Master", "M", 800, 600, 1, false, false, true, TRIAL)))
        store<SyncDao>().addAll(listOf(DimensionModel("site-1", "North field", "", SyncState.SYNCED, Clock.System.now(), SITE, emptyList())))
        store<EventDao>().addAll(listOf(SiteModel("site-1", 0.5, 37.0, null, null, KENYA, null)))
        store<CounterDao>().replaceAll(listOf(
            DatasetDimensionMetaModel(1000, 0, 0, "visible", true, true, false, DATASET, SITE,
                listOf(DatasetDimensionMetaLimitModel(1, null, false, "site-1"))),
        ))
        store<ReadMarker>().addAll(listOf(CountryModel(KENYA, "Kenya", "KE")))
    }

    /** The trial with a variety dimension too, and a plot template at site "North field" of variety "Hybrid 1". */
    private fun seedPlotTemplate() {
        seedTrial()
        store<CounterDao>().replaceAll(listOf(DatasetDimensionMetaModel(1001, 1, 1, "visible", true, true, true, DATASET, VARIETY, emptyList())))
        store<SyncDao>().addAll(listOf(DimensionModel("var-1", "Hybrid 1", "", SyncState.SYNCED, Clock.System.now(), VARIETY, emptyList())))
        store<AnalyticsDao>().addAll(listOf(PlotModel(
            "plot-1", "", 3, 1, 1, 1, SyncState.SYNCED, false, false, false, "h-1", "ref-1", null,
            listOf(EntryDimensionModel(0, SITE, "site-1"), EntryDimensionModel(1, VARIETY, "var-1")), TRIAL, DATASET,
        )))
    }

    private fun plot(id: String, row: Int) = PlotModel(
        id, "", row, 1, 1, row, SyncState.SYNCED, false, false, false, null, null, null,
        listOf(EntryDimensionModel(0, SITE, "site-1")), TRIAL, DATASET,
    )

    private fun activityOf(scenario: ActivityScenario<Activity>): Activity {
        lateinit var activity: Activity
        scenario.onActivity { activity = it }
        return activity
    }

    private fun <T : android.view.View> Activity.find(id: Int): T = findViewById<T>(id)!!
    private fun <T : android.view.View> android.view.View.find(id: Int): T = findViewById<T>(id)!!

    /** Runs what is due on the main looper, with the next frames (layout passes) too. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Lets the main looper run what the app posted (store reads and writes run on Dispatchers.IO) until the check holds. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    companion object {
        private const val TRIAL = 7
        private const val DATASET = 100
        private const val SITE = 10
        private const val VARIETY = 11
        private const val KENYA = 254

        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
