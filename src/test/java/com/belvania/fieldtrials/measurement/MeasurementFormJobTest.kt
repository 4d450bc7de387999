package com.belvania.fieldtrials.measurement

import android.app.Activity
import android.Manifest
import android.app.AlertDialog
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.AutoCompleteTextView
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.belvania.fieldtrials.activities.CameraActivity
import com.belvania.fieldtrials.activities.MMHelpActivity
import com.belvania.fieldtrials.createplot.CreatePlotActivity
import com.belvania.fieldtrials.activities.CreateDimensionActivity
import com.belvania.fieldtrials.views.widgets.measurement.ChoiceWidget
import com.belvania.fieldtrials.views.widgets.measurement.DateWidget
import com.belvania.fieldtrials.views.widgets.measurement.GeoWidget
import com.belvania.fieldtrials.views.widgets.measurement.LocationWidget
import com.belvania.fieldtrials.views.widgets.measurement.PictureWidget
import com.belvania.fieldtrials.views.widgets.measurement.RangeWidget
import com.belvania.fieldtrials.views.widgets.measurement.SignatureWidget
import com.belvania.fieldtrials.views.widgets.measurement.SpinnerWidget
import com.belvania.fieldtrials.views.widgets.measurement.TextWidget
import com.belvania.fieldtrials.views.widgets.measurement.TextWidget2
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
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
import com.belvania.fieldtrials.views.widgets.MaterialBestSpinner
import com.belvania.fieldtrials.views.widgets.measurement.DecimalWidget
import com.belvania.fieldtrials.views.widgets.measurement.MeasurementCollectionView
import com.belvania.fieldtrials.views.widgets.measurement.IntegerWidget
import kotlinx.datetime.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    /**
     * Each kind of widget the form builds for a trait takes its value: the choice's segment, the date picker's
     * dialog, the range's seek bar, the entity spinner, the two text fields inline; the geo, location, picture and
     * signature widgets through the screens they open (GeoActivity, PictureActivity over the camera,
     * SignatureActivity), whose result the form writes to the fact. Leaving the form stores them all.
     */
    @Test
    fun `values entered with each kind of widget land in the fact store`() {
        FormSeed.seed(kinds = true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        lateinit var factId: String
        openForm().use { scenario ->
            val row = firstRow(scenario)
            factId = row.attachedItem.fact.id
            scenario.onActivity {
                findAll(row, ChoiceWidget::class.java).single().let { w -> findAll(w, RadioButton::class.java).single { it.text == "Late" }.performClick() }
                // The range widget has no bounds set (0..0): each step right is one more than the last.
                findAll(row, RangeWidget::class.java).single().findViewById<SeekBar>(R.id.seekbar)!!.let { bar ->
                    repeat(3) { bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }
                }
                // The site's spinner comes first, then the entity trait's.
                findAll(row, SpinnerWidget::class.java).last().findViewById<AutoCompleteTextView>(R.id.spinner)!!
                    .let { it.onItemClickListener.onItemClick(null, null, 1, 1L) }
                findAll(row, TextWidget2::class.java).single().findViewById<EditText>(R.id.field_value)!!.setText("tall plants")
                findAll(row, TextWidget::class.java).single().findViewById<EditText>(R.id.input)!!.setText("lodging after the storm")
                findAll(row, DateWidget::class.java).single().findViewById<View>(R.id.datePicker)!!.performClick()
            }
            idle()
            scenario.onActivity {
                val picker = (it as FragmentActivity).supportFragmentManager.findFragmentByTag("DatePickerDialog") as DialogFragment
                picker.dialog!!.findViewById<View>(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok)!!.performClick()
            }
            idle()

            // The GPS has a fix; GeoActivity saves it as the geo and the location value.
            fix()
            for (widget in listOf<Class<out View>>(GeoWidget::class.java, LocationWidget::class.java)) {
                relay(scenario, { findAll(row, widget).single().performClick() }) { screen ->
                    // Save hands the point back once the screen's tracker has the fix (without one it stays open).
                    waitFor(screen) { a -> fix(); (a as com.belvania.fieldtrials.activities.base.BaseActivity).locationTracker.lastLocation }
                    screen.onActivity { shadowOf(it).clickMenuItem(R.id.save) }
                }
            }
            // The picture: the camera app hands back the photo written where it was told.
            relay(scenario, { findAll(row, PictureWidget::class.java).single().findViewById<View>(R.id.capture)!!.performClick() }) { screen ->
                screen.onActivity {
                    it.findViewById<View>(R.id.capture_button)!!.performClick()
                    val camera = shadowOf(it).nextStartedActivityForResult.intent
                    File(camera.getStringExtra(CameraActivity.EXTRA_OUTPUT_PATH)!!).writeBytes(byteArrayOf(1, 2, 3))
                    shadowOf(it).receiveResult(camera, Activity.RESULT_OK, Intent().putExtras(camera))
                }
            }
            relay(scenario, { findAll(row, SignatureWidget::class.java).single().findViewById<View>(R.id.signature)!!.performClick() }) { screen ->
                screen.onActivity {
                    val pad = it.findViewById<View>(R.id.dv_drawing_view)!!
                    val down = SystemClock.uptimeMillis()
                    for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 40f, MotionEvent.ACTION_MOVE to 160f, MotionEvent.ACTION_UP to 160f)) {
                        pad.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 60f, 0))
                    }
                    it.findViewById<View>(R.id.btnSave)!!.performClick()
                }
            }
        }
        val fact = waitForFact(factId) { f -> f.measurements.count { !it.value?.value.isNullOrEmpty() } >= 10 }
        val values = fact.measurements.associate { it.brameTorId to it.value?.value }
        assertEquals("2.0", values[FormSeed.STAGE])
        assertEquals("2", values[FormSeed.SCORE])
        assertEquals("v-b", values[FormSeed.VARIETY])
        assertEquals("tall plants", values[FormSeed.NOTE])
        assertEquals("lodging after the storm", values[FormSeed.REMARKS])
        assertEquals(java.time.LocalDate.now().toString(), values[FormSeed.SOWN])
        assertTrue(values[FormSeed.AREA]!!.contains("52.09"))
        assertTrue(values[FormSeed.SPOT]!!.contains("5.12"))
        assertTrue(values[FormSeed.PHOTO]!!.contains(".jp"))
        assertTrue(values[FormSeed.SIGN]!!.endsWith(".jpg"))
        assertEquals(SyncState.DRAFT, GlobalContext.get().get<ProgressDao>().resolveSource(factId).log.state)
    }

    /**
     * A row's actions: expand shows its details; the info button opens the trait's help (MMHelpActivity); the
     * menu's "apply to all" sets the value on every plot's row; the treatment spinner's "create" opens
     * CreateDimensionActivity, whose new dimension becomes the row's; the plot button opens CreatePlotActivity on
     * the row's plot as template and the treatment, whose new plot (on a new treatment) the form then shows.
     */
    @Test
    fun `a row expands, opens the help, applies a value to all plots and creates a dimension or a plot`() {
        FormSeed.seed(kinds = true)
        lateinit var rowFact: String
        openForm().use { scenario ->
            val (list, _) = rows(scenario)
            val row = firstRow(scenario)
            rowFact = row.attachedItem.fact.id
            val details = list.getChildAt(0).findViewById<View>(R.id.details)!!
            val expanded = details.visibility
            scenario.onActivity { list.getChildAt(0).findViewById<View>(R.id.expand)!!.performClick() }
            assertTrue(expanded != details.visibility)

            val weight = findAll(row, DecimalWidget::class.java).single().parent as ViewGroup
            lateinit var help: Intent
            scenario.onActivity { weight.findViewById<View>(R.id.selectButton)!!.performClick(); help = shadowOf(it).nextStartedActivityForResult.intent }
            assertEquals(MMHelpActivity::class.java.name, help.component?.className)
            ActivityScenario.launch<Activity>(help).use { screen ->
                screen.onActivity { a -> assertTrue(findAll(a.window.decorView, TextView::class.java).any { it.text == "Grain weight of the plot, in kg" }) }
            }

            scenario.onActivity {
                weight.findViewById<EditText>(R.id.measurement_input)!!.setText("7")
                weight.findViewById<View>(R.id.menuButton)!!.performClick()
            }
            idle()
            // The row's menu (an AppCompat popup window) has one item: apply to all.
            scenario.onActivity { popupList().let { it.performItemClick(it.adapter.getView(0, null, it), 0, 0L) } }
            idle()
            scenario.onActivity {
                val apply = (it as FragmentActivity).supportFragmentManager.findFragmentByTag("apply-dialog") as DialogFragment
                (apply.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            }
            idle()

            // The treatment spinner's last choice creates a dimension.
            scenario.onActivity {
                findAll(row, SpinnerWidget::class.java).first().findViewById<AutoCompleteTextView>(R.id.spinner)!!
                    .let { it.onItemClickListener.onItemClick(null, null, it.adapter.count - 1, 0L) }
            }
            relay(scenario, null, 2) { screen ->
                screen.onActivity {
                    it.findViewById<EditText>(R.id.site_edit_name)!!.setText("East")
                    it.findViewById<View>(R.id.site_save_btn)!!.performClick()
                }
            }


            val created = relay(scenario, { row.findViewById<View>(R.id.confirmButton)!!.performClick() }, Activity.RESULT_OK) { screen ->
                val spinner = waitFor(screen) { a -> a.findViewById<MaterialBestSpinner<*>>(R.id.spi_dimension)?.takeIf { (it.adapter?.count ?: 0) > 0 } }
                screen.onActivity {
                    assertEquals(CreatePlotActivity::class.java, it.javaClass)
                    assertEquals(row.attachedItem.plot?.id, it.intent.getStringExtra("plot_template_id_extra"))
                    assertEquals(FormSeed.TREATMENT_DDM, it.intent.getIntExtra("ddm_id_extra", 0))
                    // The last choice names a new treatment.
                    spinner.onItemClickListener.onItemClick(null, null, spinner.adapter.count - 1, 0L)
                    it.findViewById<EditText>(R.id.txt_dim_name)!!.setText("Late sown")
                    it.findViewById<View>(R.id.btn_save)!!.performClick()
                }
            }.resultData
            val plotId = created.getStringExtra("plot_id")!!
            val shown = waitFor(scenario) { a -> findAll(a.window.decorView, MeasurementCollectionView::class.java).firstOrNull { it.attachedItem.plot?.id == plotId } }
            val treatment = GlobalContext.get().get<SyncDao>().getAll().map { it as DimensionModel }.single { it.name == "Late sown" }
            assertEquals(created.getStringExtra("dim_id"), treatment.id)
            assertTrue(shown.attachedItem.plot!!.dimensions.any { it.dimensionId == treatment.id })
        }
        for (id in listOf("f1", "f2")) {
            val fact = waitForFact(id) { f -> f.measurements.any { it.brameTorId == FormSeed.WEIGHT && it.value != null } }
            assertEquals("7", fact.measurements.single { it.brameTorId == FormSeed.WEIGHT }.value?.value)
        }
        val created = GlobalContext.get().get<SyncDao>().getAll().map { it as DimensionModel }.single { it.name == "East" }
        waitForFact(rowFact) { f -> f.dimensions.any { it.dimensionId == created.id } }
        assertEquals(SyncState.DRAFT, GlobalContext.get().get<ProgressDao>().resolveSource(rowFact).log.state)
    }

    /** The entity trait's "create" opens CreateDimensionActivity on the trait and its dimension meta. */
    @Test
    fun `the entity trait's create entry opens the dimension creation on the trait's dimension meta`() {
        FormSeed.seed(kinds = true, variety = true)
        openForm().use { scenario ->
            val row = firstRow(scenario)
            lateinit var create: Intent
            scenario.onActivity {
                findAll(row, SpinnerWidget::class.java).last().findViewById<AutoCompleteTextView>(R.id.spinner)!!
                    .let { s -> s.onItemClickListener.onItemClick(null, null, s.adapter.count - 1, 0L) }
                create = shadowOf(it).nextStartedActivityForResult.intent
            }
            assertEquals(CreateDimensionActivity::class.java.name, create.component?.className)
            assertEquals(FormSeed.VARIETY, create.getIntExtra("mm_id_extra", 0))
            assertEquals("Variety", create.getStringExtra("dm_name_extra"))
        }
    }

    /** "All" in a dimension's spinner takes back its filter: Start opens the form without it. */
    @Test
    fun `all in a dimension filter starts the form without that filter`() {
        FormSeed.seed(kinds = true)
        val open = Intent(app, DimensionSelectionActivity::class.java).putExtra("dataset_id", FormSeed.DATASET.toString())
        ActivityScenario.launch<Activity>(open).use { scenario ->
            val list = waitFor(scenario) { a -> a.findViewById<RecyclerView>(R.id.list)?.takeIf {
                a.findViewById<View>(R.id.loading_text)?.visibility != View.VISIBLE && findAll(it, SpinnerWidget::class.java).size == 2 } }
            val spinner = findAll(findAll(list, SpinnerWidget::class.java).last(), AutoCompleteTextView::class.java).single()
            scenario.onActivity { spinner.onItemClickListener.onItemClick(null, null, 1, 1L) }
            idle()
            scenario.onActivity { spinner.onItemClickListener.onItemClick(null, null, 0, 0L) }
            waitFor(scenario) { a -> a.findViewById<View>(R.id.note_button)?.takeIf { it.isEnabled } }
            lateinit var form: Intent
            scenario.onActivity { it.findViewById<View>(R.id.add_button)!!.performClick(); form = shadowOf(it).nextStartedActivityForResult.intent }
            assertFalse(form.getStringArrayListExtra("dimension_ids")!!.contains("t-1"))
        }
    }

    /**
     * The dimension selection before the form: a filter picked in a dimension's spinner goes with Start; the note
     * button opens the comment, which is stored on the selection's extra; a photo from the photo button (through
     * CameraActivity) is stored on it too, for the sync.
     */
    @Test
    fun `the dimension selection filters, keeps a comment and a photo, and starts the form on the filter`() {
        FormSeed.seed(kinds = true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val open = Intent(app, DimensionSelectionActivity::class.java).putExtra("dataset_id", FormSeed.DATASET.toString())
        ActivityScenario.launch<Activity>(open).use { scenario ->
            val list = waitFor(scenario) { a -> a.findViewById<RecyclerView>(R.id.list)?.takeIf {
                a.findViewById<View>(R.id.loading_text)?.visibility != View.VISIBLE && findAll(it, SpinnerWidget::class.java).size == 2 } }
            // The treatment's spinner: "all", then its one option.
            scenario.onActivity {
                findAll(findAll(list, SpinnerWidget::class.java).last(), AutoCompleteTextView::class.java).single()
                    .let { it.onItemClickListener.onItemClick(null, null, 1, 1L) }
            }
            val note = waitFor(scenario) { a -> a.findViewById<View>(R.id.note_button)?.takeIf { it.isEnabled } }
            scenario.onActivity {
                note.performClick()
                it.findViewById<EditText>(R.id.comment)!!.setText("windy morning")
            }
            // The camera screen (CameraActivity, issue 10) writes the photo where it was told.
            scenario.onActivity {
                it.findViewById<View>(R.id.gallery_button)!!.performClick()
                idle()
                val camera = shadowOf(it).nextStartedActivityForResult.intent
                assertEquals(CameraActivity::class.java.name, camera.component?.className)
                File(camera.getStringExtra(CameraActivity.EXTRA_OUTPUT_PATH)!!).writeBytes(byteArrayOf(1, 2, 3))
                shadowOf(it).receiveResult(camera, Activity.RESULT_OK, Intent().putExtras(camera))
            }
            idle()
            scenario.onActivity { it.findViewById<View>(R.id.add_button)!!.performClick() }
            lateinit var form: Intent
            scenario.onActivity { form = shadowOf(it).nextStartedActivityForResult.intent }
            assertEquals(MeasurementActivity::class.java.name, form.component?.className)
            assertTrue(form.getStringArrayListExtra("dimension_ids")!!.contains("t-1"))
        }
        val extras = GlobalContext.get().get<app.inappmessaging.storage.QueueDao>()
        val end = System.currentTimeMillis() + TIMEOUT
        var stored = emptyList<app.models.ExtraModel>()
        while (System.currentTimeMillis() < end && stored.none { it.comment == "windy morning" && it.filename != null }) {
            idle()
            stored = extras.getAll().filterIsInstance<app.models.ExtraModel>()
            Thread.sleep(50)
        }
        assertTrue("stored: $stored", stored.any { it.comment == "windy morning" && it.filename != null })
    }

    /**
     * Taps in the form what opens a screen for a result (or takes the screen it started last), runs that screen
     * with [use], and hands its result back to the form as Android does.
     */
    private fun relay(scenario: ActivityScenario<Activity>, tap: (() -> Unit)?, expectedCode: Int? = null,
                      use: (ActivityScenario<Activity>) -> Unit): android.app.Instrumentation.ActivityResult {
        lateinit var started: Intent
        scenario.onActivity { tap?.invoke(); idle(); started = shadowOf(it).nextStartedActivityForResult.intent }
        // The result is there once the screen has finished (a save may finish it after a store write).
        val result = ActivityScenario.launchActivityForResult<Activity>(started).use { screen ->
            use(screen); waitFor(screen) { a -> a.takeIf { it.isFinishing } }; screen.result
        }
        expectedCode?.let { assertEquals(it, result.resultCode) }
        scenario.onActivity { shadowOf(it).receiveResult(started, result.resultCode, result.resultData) }
        idle()
        return result
    }

    private fun fix() = shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 52.09; longitude = 5.12; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })

    /** The list of the popup window shown last (popups are windows of their own). */
    @Suppress("UNCHECKED_CAST")
    private fun popupList(): android.widget.ListView {
        val windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = windows.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(windows) as List<View>
        return views.reversed().firstNotNullOf { findAll(it, android.widget.ListView::class.java).firstOrNull() }
    }

    private fun firstRow(scenario: ActivityScenario<Activity>): MeasurementCollectionView =
        waitFor(scenario) { findAll(it.window.decorView, MeasurementCollectionView::class.java).firstOrNull() }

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

    private fun waitForFact(id: String = "f1", site: String = "north", done: (FactModel) -> Boolean): FactModel {
        val facts = GlobalContext.get().get<StorageDao>()
        val end = System.currentTimeMillis() + TIMEOUT
        while (System.currentTimeMillis() < end) {
            idle()
            val fact = facts.queryStorageMap(FormSeed.datasetDetails(), mapOf(0 to site), null, null)
                .filterIsInstance<FactModel>().firstOrNull { it.id == id }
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
    const val STAGE = 33
    const val SOWN = 34
    const val SCORE = 35
    const val VARIETY = 36
    const val NOTE = 37
    const val REMARKS = 38
    const val PHOTO = 39
    const val SIGN = 40
    const val AREA = 41
    const val SPOT = 42
    private const val VARIETY_META = 12
    private const val TREATMENT_META = 13
    const val TREATMENT_DDM = 22
    private val siteMeta = DatasetDimensionMetaModel(21, 0, 0, "show", true, true, false, DATASET, SITE_META, emptyList())
    private var treatmentMeta: DatasetDimensionMetaModel? = null
    private var traits = emptyList<BrameTorModel>()

    /**
     * With [kinds], the dataset also has a trait of each other kind the form's widget factory builds (choice, date,
     * range, entity, text, long text, picture, signature, geo, location), Weight has a help text, the dataset
     * has a treatment dimension too (t-1, the plots' and facts'), which may be created from the form, and plot 102 has a fact too (f2). With
     * [variety], the dataset has a variety dimension too, and the Variety trait may create one.
     */
    fun seed(kinds: Boolean = false, variety: Boolean = false) {
        traits = listOf(
            brameTor(WEIGHT, "Weight", 0, MeasurementType2.DECIMAL, isRequired = false, min = 0.0, max = 50.0,
                help = if (kinds) "Grain weight of the plot, in kg" else null),
            brameTor(COUNT, "Count", 1, MeasurementType2.INTEGER, isRequired = true, min = null, max = null))
        if (kinds) traits = traits + listOf(
            brameTor(STAGE, "Stage", 2, MeasurementType2.CHOICE, false, null, null).copy(measurementTypeId = 50),
            brameTor(SOWN, "Sown", 3, MeasurementType2.DATE, false, null, null),
            brameTor(SCORE, "Score", 4, MeasurementType2.INTEGER, false, 1.0, 5.0),
            brameTor(VARIETY, "Variety", 5, MeasurementType2.ENTITY, false, null, null).copy(dimensionMetaId = VARIETY_META, shouldAllowCreatingDimension = variety,
                dimensionsToSelect = listOf(app.models.BrameTorLimitModel(VARIETY, "v-a", 0), app.models.BrameTorLimitModel(VARIETY, "v-b", 1))),
            brameTor(NOTE, "Note", 6, MeasurementType2.TEXT, false, null, null),
            brameTor(REMARKS, "Remarks", 7, MeasurementType2.LONG_TEXT, false, null, null),
            brameTor(PHOTO, "Photo", 8, MeasurementType2.PICTURE, false, null, null),
            brameTor(SIGN, "Signed", 9, MeasurementType2.SIGNATURE, false, null, null),
            brameTor(AREA, "Area", 10, MeasurementType2.GEO, false, null, null),
            brameTor(SPOT, "Spot", 11, MeasurementType2.LOCATION, false, null, null))
        val koin = GlobalContext.get()
        if (kinds) {
            koin.get<app.inappmessaging.storage.ItemReader>().addAll(listOf(
                app.models.MeasurementChoiceModel(1, "Early", 1.0, null, null, false, 50),
                app.models.MeasurementChoiceModel(2, "Late", 2.0, null, null, false, 50)))
            koin.get<TableDao>().addAll(listOf(DimensionMetaModel(VARIETY_META, "Variety", "variety", false)))
            koin.get<SyncDao>().addAll(listOf("v-a", "v-b").map {
                DimensionModel(it, "Hybrid ${it.last()}", null, SyncState.SYNCED, now, VARIETY_META, emptyList())
            })
            koin.get<TableDao>().addAll(listOf(DimensionMetaModel(TREATMENT_META, "Treatment", "treatment", false)))
            koin.get<SyncDao>().addAll(listOf(DimensionModel("t-1", "Control", null, SyncState.SYNCED, now, TREATMENT_META, emptyList())))
            koin.get<StorageDao>().saveRecord(fact("f2", "p2", kinds, variety))
        }
        koin.get<ExperimentDao>().replaceAll(listOf(TrialModel(TRIAL, "Maize 2026", "", "MZ26", null, null, null, null,
            null, null, null, "manual", "", null, "", false, 0, false, "", "", false, true, false, false, true,
            "active", null, null, false, null, null, null, null, null, 1, emptyList<Any>())))
        koin.get<SetDao>().replaceAll(listOf(DatasetModel(DATASET, "Yield", "Y", 0, 0, 0, false, false, true, TRIAL)))
        koin.get<TableDao>().addAll(listOf(DimensionMetaModel(SITE_META, "Site", "site", false)))
        treatmentMeta = DatasetDimensionMetaModel(TREATMENT_DDM, 1, 1, "show", true, true, true, DATASET, TREATMENT_META,
            listOf(app.models.DatasetDimensionMetaLimitModel(1, null, false, "t-1"))).takeIf { kinds }
        koin.get<CounterDao>().replaceAll(listOfNotNull(siteMeta, treatmentMeta,
            DatasetDimensionMetaModel(23, 2, 2, "show", true, true, false, DATASET, VARIETY_META,
                listOf(app.models.DatasetDimensionMetaLimitModel(2, null, false, "v-a"))).takeIf { variety }))
        koin.get<SyncDao>().addAll(listOf("north", "south").map {
            DimensionModel(it, it.replaceFirstChar(Char::uppercase), null, SyncState.SYNCED, now, SITE_META, emptyList())
        })
        koin.get<GroupDao>().replaceAll(traits)
        koin.get<AnalyticsDao>().addAll(listOf("p1", "p2").mapIndexed { i, id ->
            PlotModel(id, "10${i + 1}", i + 1, 1, 1, i + 1, SyncState.SYNCED, false, false, false, "h-$id", null, null,
                listOfNotNull(EntryDimensionModel(0, SITE_META, "north"), EntryDimensionModel(1, TREATMENT_META, "t-1").takeIf { kinds }), TRIAL, DATASET)
        })
        koin.get<StorageDao>().saveRecord(fact("f1", "p1", kinds, variety))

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
        listOf(app.mapping.DatasetDimensionMetaMapping(siteMeta, DimensionMetaModel(SITE_META, "Site", "site", false))) +
            listOfNotNull(treatmentMeta?.let { app.mapping.DatasetDimensionMetaMapping(it, DimensionMetaModel(TREATMENT_META, "Treatment", "treatment", false)) }),
        traits)

    private fun fact(id: String, plot: String, treated: Boolean, variety: Boolean) = FactModel(id = id, timestamp = now, createdTimestamp = now, latitude = null,
        longitude = null, altitude = null, horizontalAccuracy = null, verticalAccuracy = null, locationValidUntil = null,
        updatedAttributes = emptyList(), state = SyncState.SYNCED, isDeleted = false, isInvalid = false,
        isOptional = false, historyId = "h-$id", dimensions = listOfNotNull(EntryDimensionModel(0, SITE_META, "north"),
            EntryDimensionModel(1, TREATMENT_META, "t-1").takeIf { treated }, EntryDimensionModel(2, VARIETY_META, "v-a").takeIf { variety }),
        measurements = emptyList(), referenceDimensionId = plot, visitId = null, treatmentId = null, datasetId = DATASET)

    private fun brameTor(id: Int, name: String, order: Int, type: MeasurementType2, isRequired: Boolean, min: Double?, max: Double?,
                         help: String? = null) =
        BrameTorModel(id, name, name.take(1), order, order, type, isRequired, min, max, null, null, null, 2, help,
            false, false, false, false, false, false, null, null, DATASET, null, null, null, null, emptyList(), emptyList())
}
