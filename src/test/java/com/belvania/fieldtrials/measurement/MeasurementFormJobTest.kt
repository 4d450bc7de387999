package com.belvania.fieldtrials.measurement

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.ExperimentDao
import app.inappmessaging.storage.GroupDao
import app.inappmessaging.storage.ProgressDao
import app.inappmessaging.storage.SetDao
import app.inappmessaging.storage.StorageDao
import app.inappmessaging.storage.SyncDao
import app.inappmessaging.storage.TableDao
import app.models.BrameTorModel
import app.models.DatasetDimensionMetaModel
import app.models.DatasetModel
import app.models.DimensionMetaModel
import app.models.DimensionModel
import app.models.EntryDimensionModel
import app.models.FactMeasurementValue
import app.models.FactModel
import app.models.MeasurementType2
import app.models.PlotModel
import app.models.SyncState
import app.models.TrialModel
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.activities.DatasetSelectionActivity
import com.belvania.fieldtrials.activities.DimensionSelectionActivity
import com.belvania.fieldtrials.activities.MeasurementActivity
import com.belvania.fieldtrials.backend.db.models.Dataset
import com.belvania.fieldtrials.backend.db.models.Dimension
import com.belvania.fieldtrials.backend.db.models.Trial
import com.belvania.fieldtrials.utils.Dao
import app.measurement.items.MeasurementItem
import com.belvania.fieldtrials.views.adapters.RecyclerArrayAdapter
import com.belvania.fieldtrials.views.widgets.measurement.DecimalWidget
import com.belvania.fieldtrials.views.widgets.measurement.MeasurementCollectionView
import com.belvania.fieldtrials.views.widgets.measurement.IntegerWidget
import kotlinx.datetime.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

/**
 * Issue 11, the measurement form: the dataset list (DatasetSelectionActivity, as the site selection opens it) →
 * the dimension selection → the form (MeasurementActivity around app/photos/MeasurementFragment), where values typed
 * into the widgets land in the fact store marked for sync. The app runs as it starts (RobolectricStartApplication,
 * its Koin graph) against the server stand-in; the synced trial is seeded through the app's own stores (FormSeed),
 * the sync that fills them being another part's job.
 */
@RunWith(RobolectricTestRunner::class)
class MeasurementFormJobTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun `the dataset list opens the dimension selection, whose Start opens the form on the selected dimensions`() {
        FormSeed.seed()
        val list = Intent(app, DatasetSelectionActivity::class.java).putExtra("trial_id", FormSeed.TRIAL)
        val selection = ActivityScenario.launch<Activity>(list).use { scenario ->
            val rows = waitFor(scenario) { it.findViewById<RecyclerView>(R.id.item_list)?.takeIf { l -> l.childCount > 0 } }
            scenario.onActivity { rows.getChildAt(0).performClick() }
            nextStarted()
        }
        assertEquals(DimensionSelectionActivity::class.java.name, selection.component?.className)
        assertEquals(FormSeed.DATASET.toString(), selection.extras?.get("dataset_id").toString())

        val form = ActivityScenario.launch<Activity>(selection).use { scenario ->
            // Start does nothing until the selection has loaded (the loading text goes).
            val start = waitFor(scenario) { a ->
                a.findViewById<View>(R.id.add_button)?.takeIf { a.findViewById<View>(R.id.loading_text)?.visibility != View.VISIBLE &&
                    (a.findViewById<RecyclerView>(R.id.list)?.childCount ?: 0) > 0 }
            }
            scenario.onActivity { start.performClick() }
            nextStarted()
        }
        assertEquals(MeasurementActivity::class.java.name, form.component?.className)
        assertEquals(FormSeed.DATASET, form.getIntExtra("dataset_id", 0))
        assertNotNull(form.getStringArrayListExtra("dimension_ids"))
    }

    @Test
    fun `a value typed into a widget lands in the fact store marked for sync`() {
        FormSeed.seed()
        openForm().use { scenario ->
            val weight = waitFor(scenario) { findAll(it.window.decorView, DecimalWidget::class.java).firstOrNull() }
            scenario.onActivity { weight.findViewById<EditText>(R.id.measurement_input)!!.setText("12,5") }
        } // leaving the form saves what it holds
        val fact = waitForFact { f -> f.measurements.any { it.brameTorId == FormSeed.WEIGHT && it.value != null } }
        assertEquals("12.5", fact.measurements.single { it.brameTorId == FormSeed.WEIGHT }.value?.value)
        // The change log entry the sync uploads: a draft of the saved fact.
        val log = GlobalContext.get().get<ProgressDao>().resolveSource("f1")
        assertEquals(SyncState.DRAFT, log.log.state)
        assertEquals(fact.historyId, (log.data as FactModel).historyId)
    }

    /**
     * The form keeps what is typed: its number fields get no limits (the trait's 0..50 reaches no validator in this
     * form), so a weight over the maximum is stored as typed, and the required count left empty is stored empty.
     */
    @Test
    fun `an out-of-range weight is stored as typed and an emptied required count is stored empty`() {
        FormSeed.seed()
        openForm().use { scenario ->
            val weight = waitFor(scenario) { findAll(it.window.decorView, DecimalWidget::class.java).firstOrNull() }
            val count = findAll(weight.rootView, IntegerWidget::class.java).single()
            scenario.onActivity {
                weight.findViewById<EditText>(R.id.measurement_input)!!.setText("80")
                count.findViewById<EditText>(R.id.measurement_input)!!.apply { setText("3"); setText("") }
            }
            assertEquals(null, weight.findViewById<EditText>(R.id.measurement_input)!!.error)
        }
        val fact = waitForFact { f -> f.measurements.any { it.brameTorId == FormSeed.WEIGHT && it.value != null } }
        assertEquals("80", fact.measurements.single { it.brameTorId == FormSeed.WEIGHT }.value?.value)
        assertTrue(fact.measurements.single { it.brameTorId == FormSeed.COUNT }.value?.value.isNullOrEmpty())
    }

    /**
     * Add (the row's copy button) puts a new draft measurement of the same plot below the row; delete of a stored one
     * (complete: its fields were bound, if empty) removes it and stores it flagged deleted for the sync.
     */
    @Test
    fun `a measurement is added below its row, and a deleted one is stored flagged deleted`() {
        FormSeed.seed()
        openForm().use { scenario ->
            val (list, adapter) = rows(scenario)
            scenario.onActivity { list.getChildAt(0).findViewById<View>(R.id.share)!!.performClick() }
            idle()
            assertEquals("f1", adapter.items[0].fact.id)
            assertEquals(SyncState.DRAFT, adapter.items[1].fact.state)
            assertTrue(adapter.items[1].fact.measurements.all { it.value?.value.isNullOrEmpty() })
        }
        openForm().use { scenario ->
            val (list, adapter) = rows(scenario)
            scenario.onActivity { list.getChildAt(0).findViewById<View>(R.id.delete)!!.performClick() }
            idle()
            assertTrue(adapter.items.none { it.fact.id == "f1" })
        }
        val log = GlobalContext.get().get<ProgressDao>().resolveSource("f1")
        assertTrue((log.data as FactModel).isDeleted)
        assertEquals(SyncState.DRAFT, log.log.state)
    }

    @Suppress("UNCHECKED_CAST")
    private fun rows(scenario: ActivityScenario<Activity>): Pair<RecyclerView, RecyclerArrayAdapter<MeasurementItem, *>> {
        val list = waitFor(scenario) { a -> findAll(a.window.decorView, MeasurementCollectionView::class.java).firstOrNull()?.parent as RecyclerView? }
        return list to list.adapter as RecyclerArrayAdapter<MeasurementItem, *>
    }

    private fun openForm(): ActivityScenario<Activity> = ActivityScenario.launch(
        Intent(app, MeasurementActivity::class.java).putExtra("dataset_id", FormSeed.DATASET)
            .putStringArrayListExtra("dimension_ids", arrayListOf("north")))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper and the loaders' threads run until the activity shows what [find] looks for. */
    private fun <T : Any> waitFor(scenario: ActivityScenario<Activity>, find: (Activity) -> T?): T {
        var found: T? = null
        val end = System.currentTimeMillis() + TIMEOUT
        while (found == null && System.currentTimeMillis() < end) {
            idle()
            scenario.onActivity { found = find(it) }
            if (found == null) Thread.sleep(50)
        }
        if (found == null) scenario.onActivity { dump(it.window.decorView, "") }
        return found ?: throw AssertionError("not shown in time")
    }

    private fun waitForFact(done: (FactModel) -> Boolean): FactModel {
        val facts = GlobalContext.get().get<StorageDao>()
        val end = System.currentTimeMillis() + TIMEOUT
        while (System.currentTimeMillis() < end) {
            idle()
            val fact = facts.queryStorageMap(FormSeed.datasetDetails(), mapOf(0 to "north"), null, null)
                .filterIsInstance<FactModel>().firstOrNull { it.id == "f1" }
            if (fact != null && done(fact)) return fact
            Thread.sleep(50)
        }
        throw AssertionError("fact not stored in time: " + facts.queryStorageMap(FormSeed.datasetDetails(), mapOf(0 to "north"), null, null))
    }

    private fun nextStarted(): Intent {
        idle()
        return shadowOf(app).nextStartedActivity ?: throw AssertionError("no activity started")
    }

    private fun <T> findAll(view: View, type: Class<T>): List<T> =
        if (type.isInstance(view)) listOf(type.cast(view))
        else if (view is ViewGroup) (0 until view.childCount).flatMap { findAll(view.getChildAt(it), type) }
        else emptyList()

    private fun dump(v: View, indent: String) {
        val id = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        println("$indent${v.javaClass.simpleName} $id vis=${v.visibility} '${(v as? android.widget.TextView)?.text ?: ""}'")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent  ")
    }

    companion object {
        private const val TIMEOUT = 15_000L

        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}

/**
 * A synced trial as the sync leaves it: trial 7 with the dataset "Yield" (3) over the site dimension (north, south),
 * two traits (Weight, decimal 0..50; Count, integer, required), plots 101 and 102 on north and one synced fact on
 * north, written through the app's stores: the SQLDelight stores the form reads and the OrmLite DAOs the dataset
 * list reads.
 */
object FormSeed {
    const val TRIAL = 7
    const val DATASET = 3
    const val SITE_META = 11
    const val WEIGHT = 31
    const val COUNT = 32
    private val now: Instant = Instant.parse("2026-12-17T10:00:00Z")
    private val siteMeta = DatasetDimensionMetaModel(21, 0, 0, "show", true, true, false, DATASET, SITE_META, emptyList())
    private val traits = listOf(
        brameTor(WEIGHT, "Weight", 0, MeasurementType2.DECIMAL, isRequired = false, min = 0.0, max = 50.0),
        brameTor(COUNT, "Count", 1, MeasurementType2.INTEGER, isRequired = true, min = null, max = null))

    fun seed() {
        val koin = GlobalContext.get()
        koin.get<ExperimentDao>().replaceAll(listOf(TrialModel(TRIAL, "Maize 2026", "", "MZ26", null, null, null, null,
            null, null, null, "manual", "", null, "", false, 0, false, "", "", false, true, false, false, true,
            "active", null, null, false, null, null, null, null, null, 1, emptyList<Any>())))
        koin.get<SetDao>().replaceAll(listOf(DatasetModel(DATASET, "Yield", "Y", 0, 0, 0, false, false, true, TRIAL)))
        koin.get<TableDao>().addAll(listOf(DimensionMetaModel(SITE_META, "Site", "site", false)))
        koin.get<CounterDao>().replaceAll(listOf(siteMeta))
        koin.get<SyncDao>().addAll(listOf("north", "south").map {
            DimensionModel(it, it.replaceFirstChar(Char::uppercase), null, SyncState.SYNCED, now, SITE_META, emptyList())
        })
        koin.get<GroupDao>().replaceAll(traits)
        koin.get<AnalyticsDao>().addAll(listOf("p1", "p2").mapIndexed { i, id ->
            PlotModel(id, "10${i + 1}", i + 1, 1, 1, i + 1, SyncState.SYNCED, false, false, false, "h-$id", null, null,
                listOf(EntryDimensionModel(0, SITE_META, "north")), TRIAL, DATASET)
        })
        koin.get<StorageDao>().saveRecord(FactModel(id = "f1", timestamp = now, createdTimestamp = now, latitude = null,
            longitude = null, altitude = null, horizontalAccuracy = null, verticalAccuracy = null, locationValidUntil = null,
            updatedAttributes = emptyList(), state = SyncState.SYNCED, isDeleted = false, isInvalid = false,
            isOptional = false, historyId = "h-f1", dimensions = listOf(EntryDimensionModel(0, SITE_META, "north")),
            measurements = emptyList(), referenceDimensionId = "p1", visitId = null, treatmentId = null, datasetId = DATASET))

        Dao.trial.createOrUpdate(Trial().apply {
            id = TRIAL.toString(); name = "Maize 2026"; code = "MZ26"; state = "active"; stage = 0
            scheduledPlantingDate = Date(); crop = Dimension().apply { id = "maize" }; plotDesign = "manual"
        })
        Dao.dataset.createOrUpdate(Dataset().apply {
            id = DATASET.toString(); name = "Yield"; code = "Y"; trial = Trial().apply { id = TRIAL.toString() }; canAddFact = true
        })
    }

    fun datasetDetails() = app.chart.DatasetWithDetails(
        DatasetModel(DATASET, "Yield", "Y", 0, 0, 0, false, false, true, TRIAL),
        listOf(app.mapping.DatasetDimensionMetaMapping(siteMeta, DimensionMetaModel(SITE_META, "Site", "site", false))),
        traits)

    private fun brameTor(id: Int, name: String, order: Int, type: MeasurementType2, isRequired: Boolean, min: Double?, max: Double?) =
        BrameTorModel(id, name, name.take(1), order, order, type, isRequired, min, max, null, null, null, 2, null,
            false, false, false, false, false, false, null, null, DATASET, null, null, null, null, emptyList(), emptyList())
}
