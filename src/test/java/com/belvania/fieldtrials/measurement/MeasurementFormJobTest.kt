package com.belvania.fieldtrials.measurement

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.media.FileManager
import app.sync11.SyncState2
import app.sync7.SyncController
import com.belvania.fieldtrials.AppSteps
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.activities.CameraActivity
import com.belvania.fieldtrials.activities.CreateDimensionActivity
import com.belvania.fieldtrials.activities.DimensionSelectionActivity
import com.belvania.fieldtrials.activities.MMHelpActivity
import com.belvania.fieldtrials.activities.MeasurementActivity
import com.belvania.fieldtrials.activities.FactMeasureActivity
import com.belvania.fieldtrials.activities.SignatureActivity
import com.belvania.fieldtrials.activities.SiteSelectionActivity
import com.belvania.fieldtrials.activities.TrialDetailActivity
import com.belvania.fieldtrials.createplot.CreatePlotActivity
import com.belvania.fieldtrials.mvvm.ui.MainActivity
import com.belvania.fieldtrials.overview.SyncedTrial
import com.belvania.fieldtrials.sync.services.SyncService
import com.belvania.fieldtrials.views.widgets.MaterialBestSpinner
import com.belvania.fieldtrials.views.adapters.RecyclerArrayAdapter
import app.measurement.items.MeasurementItem
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.SyncDao
import app.models.DimensionModel
import app.models.ExtraModel
import app.models.SyncState
import com.belvania.fieldtrials.views.widgets.measurement.ChoiceWidget
import com.belvania.fieldtrials.views.widgets.measurement.DateWidget
import com.belvania.fieldtrials.views.widgets.measurement.DecimalWidget
import com.belvania.fieldtrials.views.widgets.measurement.GeoWidget
import com.belvania.fieldtrials.views.widgets.measurement.IntegerWidget
import com.belvania.fieldtrials.views.widgets.measurement.LocationWidget
import com.belvania.fieldtrials.views.widgets.measurement.MeasurementCollectionView
import com.belvania.fieldtrials.views.widgets.measurement.PictureWidget
import com.belvania.fieldtrials.views.widgets.measurement.RangeWidget
import com.belvania.fieldtrials.views.widgets.measurement.SignatureWidget
import com.belvania.fieldtrials.views.widgets.measurement.SpinnerWidget
import com.belvania.fieldtrials.views.widgets.measurement.TextWidget
import com.belvania.fieldtrials.views.widgets.measurement.TextWidget2
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.google.android.material.tabs.TabLayout
import com.rengwuxian.materialedittext.MaterialEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

/**
 * The measurement form from the launcher: the company sets the maize trial (101) up for plot
 * observations without scheduled visits, with a trait of each kind in its dataset; anna signs in (Acme Seeds, selective
 * sync on, or Old Farm Research, v1), syncs the trial and opens it from the trial list; its observation groups tab
 * lists the dataset, which asks for a site first (SiteSelectionActivity); the site opens the dimension selection, whose
 * Start opens the form (MeasurementActivity around app/photos/MeasurementFragment) on that site's plots.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeasurementFormJobTest {

    @get:Rule
    val compose = createEmptyComposeRule()
    private val steps = AppSteps(compose)
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Each kind of widget takes its value (the choice's segment, the range's seek bar, the entity spinner, the text
     * fields, the date picker; the geo, location, picture and signature through the screens they open, the
     * signature's Clear and Save too); leaving the form stores them, committed, and the next sync takes them to the
     * server.
     */
    @Test
    fun `each kind of widget saves its value, which the next sync takes to the server`() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val sync = syncAsSelectiveTenant()
        lateinit var signature: String
        openForm(openDimensionSelection()).use { scenario ->
            val row = firstRow(scenario)
            assertEquals(FACT, row.attachedItem.fact.id)
            // The synced observation's vigour (choice 602) is shown checked.
            assertTrue(findAll(findAll(row, ChoiceWidget::class.java).single(), RadioButton::class.java).single { it.text == "Average" }.isChecked)
            // Each plot of the site has its row, those with no observation too; a row's variety is its plot's.
            val (list, adapter) = rows(scenario)
            assertEquals(listOf("101", "102", "201", "202"), adapter.items.map { it.plot?.name })
            assertEquals("Hybrid A-12", variety(row))
            scenario.onActivity {
                findAll(row, DecimalWidget::class.java).single().findViewById<EditText>(R.id.measurement_input)!!.setText("21,5")
                findAll(row, IntegerWidget::class.java).single().findViewById<EditText>(R.id.measurement_input)!!.setText("17")
                findAll(row, ChoiceWidget::class.java).single().let { choice -> findAll(choice, RadioButton::class.java).single { it.text == "Good" }.performClick() }
                // The range widget (1..5), three steps right.
                findAll(row, RangeWidget::class.java).single().let { range ->
                    val bar = range.findViewById<SeekBar>(R.id.seekbar)!!
                    repeat(3) { bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }
                    assertEquals("3 (from 1 to 5)", range.findViewById<TextView>(R.id.seekbarValue)!!.text.toString())
                }
                // The plot's dimension spinners come first, then the entity trait's: its second variety.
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
                    File(camera.getStringExtra(CameraActivity.EXTRA_OUTPUT_PATH)!!).writeBytes(byteArrayOf(-1, -40, -1, -32, 1))
                    shadowOf(it).receiveResult(camera, Activity.RESULT_OK, Intent().putExtras(camera))
                }
            }
            // The signature: a stroke, a turn of the screen and Save give a JPEG with the stroke; opened again (on that
            // signature), a stroke, Clear and Save a blank one.
            val sign = { findAll(row, SignatureWidget::class.java).single().findViewById<View>(R.id.signature)!!.performClick(); Unit }
            val signatures = mutableListOf<String>()
            for (clear in listOf(false, true)) {
                signatures += relay(scenario, sign, Activity.RESULT_OK) { screen ->
                    screen.onActivity {
                        assertEquals(SignatureActivity::class.java, it.javaClass)
                        assertEquals(signatures.lastOrNull(), it.intent.getStringExtra(FactMeasureActivity.EXTRA_INITIAL_VALUE))
                        val pad = it.findViewById<View>(R.id.dv_drawing_view)!!
                        val down = SystemClock.uptimeMillis()
                        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 40f, MotionEvent.ACTION_MOVE to 160f, MotionEvent.ACTION_UP to 160f)) {
                            pad.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 60f, 0))
                        }
                        if (clear) it.findViewById<View>(R.id.btnClear)!!.performClick()
                    }
                    if (!clear) screen.recreate()
                    screen.onActivity { it.findViewById<View>(R.id.btnSave)!!.performClick() }
                }.resultData.getStringExtra("result")!!
            }
            assertTrue("the stroke is in the signature", hasInk(signatures[0]))
            assertNotEquals(signatures[0], signatures[1])
            assertFalse("the cleared signature is blank", hasInk(signatures[1]))
            signature = signatures[1]
            // Plot 102, with no observation: its row takes a value.
            scenario.onActivity { list.scrollToPosition(1) }
            val draft = waitFor(scenario) { a -> findAll(a.window.decorView, MeasurementCollectionView::class.java).firstOrNull { it.attachedItem.plot?.name == "102" } }
            assertEquals("Hybrid B-7", variety(draft))
            scenario.onActivity { findAll(draft, DecimalWidget::class.java).single().findViewById<EditText>(R.id.measurement_input)!!.setText("12") }
        } // leaving the form saves what it holds

        // The next sync (upload only) takes the committed values to the server.
        uploadAsSelectiveTenant(sync)
        val fact = serverFact(ACME, FACT)
        assertEquals(21.5, fact["mes_401"].asDouble(), 0.0)
        assertEquals("603", fact["mes_402"].asText())
        // The photo and the signature went up to the file store too.
        assertTrue(fact["mes_403"]["name"].asText().endsWith(".jpg") && fact["mes_file_url_403"].asText().isNotEmpty())
        assertEquals("tall plants", fact["mes_404"].asText())
        assertEquals(java.time.LocalDate.now().toString(), fact["mes_406"].asText())
        assertEquals("3", fact["mes_407"].asText())
        assertEquals("17", fact["mes_408"].asText())
        assertEquals("d-var-2", fact["mes_409"].asText())
        assertEquals("lodging after the storm", fact["mes_410"].asText())
        assertEquals(signature, fact["mes_411"].asText())
        assertTrue(fact["mes_file_url_411"].asText().isNotEmpty())
        assertEquals("[5.12,52.09]", fact["mes_412"]["geometry"]["coordinates"][0][0].toString())
        assertEquals("[5.12,52.09]", fact["mes_413"]["geometry"]["coordinates"].toString())
        val drafted = serverFacts(ACME).single { it["dim_2"]?.asText() == "d-var-2" && it["dim_3"]?.asText() == "d-rep-1" }
        assertEquals(12.0, drafted["mes_401"].asDouble(), 0.0)
    }

    /**
     * The dimension selection before the form: a dimension's filter ("All" takes it back) goes with Start; the note
     * keeps a comment and the photo button a photo, on the selection's extra. In the form a row expands, shows its
     * trait's help and applies a value to every plot; the entity trait's create entry makes a variety
     * (CreateDimensionActivity refuses an empty and a too long name), shown in its spinner, and the plot button a plot
     * of a new variety from the row's plot, which the form then shows. The next sync takes the created varieties and the
     * observation naming them to the server.
     */
    @Test
    fun `the dimension selection filters and keeps a comment and a photo, and a row's tools create a dimension and a plot`() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val sync = syncAsSelectiveTenant()
        val form = steps.open(openDimensionSelection()).use { scenario ->
            val list = waitFor(scenario) { a -> a.findViewById<RecyclerView>(R.id.list)?.takeIf {
                a.findViewById<View>(R.id.loading_text)?.visibility != View.VISIBLE && findAll(it, SpinnerWidget::class.java).size == 3 } }
            // The spinners of the site (North field chosen), the variety and the repetition; the variety's: "All", then
            // its two varieties.
            val variety = findAll(findAll(list, SpinnerWidget::class.java)[1], AutoCompleteTextView::class.java).single()
            scenario.onActivity { variety.onItemClickListener.onItemClick(null, null, 1, 1L) }
            idle()
            scenario.onActivity { variety.onItemClickListener.onItemClick(null, null, 0, 0L) }
            idle()
            scenario.onActivity { variety.onItemClickListener.onItemClick(null, null, 1, 1L) }
            val note = waitFor(scenario) { a -> a.findViewById<View>(R.id.note_button)?.takeIf { it.isEnabled } }
            scenario.onActivity {
                note.performClick()
                it.findViewById<EditText>(R.id.comment)!!.setText("windy morning")
                // The camera screen (CameraActivity) writes the photo where it was told.
                it.findViewById<View>(R.id.gallery_button)!!.performClick()
                idle()
                val camera = shadowOf(it).nextStartedActivityForResult.intent
                assertEquals(CameraActivity::class.java.name, camera.component?.className)
                File(camera.getStringExtra(CameraActivity.EXTRA_OUTPUT_PATH)!!).writeBytes(byteArrayOf(1, 2, 3))
                shadowOf(it).receiveResult(camera, Activity.RESULT_OK, Intent().putExtras(camera))
            }
            // A second photo; a long press on it and "Delete photo" take it off the list.
            val gallery = waitFor(scenario) { a -> a.findViewById<View>(R.id.gallery_button)?.takeIf { it.isEnabled } }
            scenario.onActivity {
                gallery.performClick()
                idle()
                val camera = shadowOf(it).nextStartedActivityForResult.intent
                File(camera.getStringExtra(CameraActivity.EXTRA_OUTPUT_PATH)!!).writeBytes(byteArrayOf(4, 5, 6))
                shadowOf(it).receiveResult(camera, Activity.RESULT_OK, Intent().putExtras(camera))
            }
            val photos = waitFor(scenario) { a -> a.findViewById<RecyclerView>(R.id.value_list)?.takeIf {
                it.adapter?.itemCount == 2 && it.findViewHolderForAdapterPosition(1) != null } }
            scenario.onActivity { photos.findViewHolderForAdapterPosition(1)!!.itemView.performLongClick() }
            idle()
            val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            assertEquals(app.getString(R.string.delete_photo), dialog.listView.adapter.getItem(0).toString())
            scenario.onActivity { dialog.listView.performItemClick(null, 0, 0) }
            waitFor(scenario) { photos.takeIf { it.adapter?.itemCount == 1 } }
            scenario.onActivity { it.findViewById<View>(R.id.add_button)!!.performClick() }
            steps.waitForStarted(MeasurementActivity::class.java)
        }
        assertEquals(listOf("d-site-1", "d-var-1"), form.getStringArrayListExtra("dimension_ids")!!.filterNotNull())
        val extras = GlobalContext.get().get<QueueDao>()
        compose.waitUntil(AppSteps.TIMEOUT) { idle(); extras.getAll().filterIsInstance<ExtraModel>().any { it.comment == "windy morning" && it.filename != null } }
        // The deleted photo stays in the store, flagged deleted.
        assertEquals(1, extras.getAll().filterIsInstance<ExtraModel>().count { it.filename != null && it.isDeleted })

        steps.open(form).use { scenario ->
            val (list, _) = rows(scenario)
            val row = firstRow(scenario)
            val details = list.getChildAt(0).findViewById<View>(R.id.details)!!
            val expanded = details.visibility
            scenario.onActivity { list.getChildAt(0).findViewById<View>(R.id.expand)!!.performClick() }
            assertTrue(expanded != details.visibility)

            val height = findAll(row, DecimalWidget::class.java).single().parent as ViewGroup
            // The trait's limits (5..250) are the field's helper text, and 300 gets its message.
            val input = height.findViewById<MaterialEditText>(R.id.measurement_input)!!
            assertTrue(input.helperText.startsWith(app.getString(R.string.validation_number_min_max_value, "5", "250")))
            scenario.onActivity { input.setText("300") }
            assertEquals(app.getString(R.string.validation_max_value, "250"), input.error?.toString())
            lateinit var help: Intent
            scenario.onActivity { height.findViewById<View>(R.id.selectButton)!!.performClick(); help = shadowOf(it).nextStartedActivityForResult.intent }
            assertEquals(MMHelpActivity::class.java.name, help.component?.className)
            steps.open(help).use { screen ->
                screen.onActivity { a -> assertTrue(findAll(a.window.decorView, TextView::class.java).any { it.text == "Height from soil to tassel tip" }) }
            }
            // The row's menu (a popup window) has one item: apply to all.
            scenario.onActivity {
                height.findViewById<EditText>(R.id.measurement_input)!!.setText("7")
                height.findViewById<View>(R.id.menuButton)!!.performClick()
            }
            idle()
            scenario.onActivity { popupList().let { it.performItemClick(it.adapter.getView(0, null, it), 0, 0L) } }
            idle()
            scenario.onActivity {
                val apply = (it as FragmentActivity).supportFragmentManager.findFragmentByTag("apply-dialog") as DialogFragment
                (apply.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            }
            idle()

            // The entity trait's last choice creates a variety: an empty and a too long name are refused.
            scenario.onActivity {
                findAll(row, SpinnerWidget::class.java).last().findViewById<AutoCompleteTextView>(R.id.spinner)!!
                    .let { it.onItemClickListener.onItemClick(null, null, it.adapter.count - 1, 0L) }
            }
            relay(scenario, null, 2) { screen ->
                screen.onActivity {
                    assertEquals(CreateDimensionActivity::class.java, it.javaClass)
                    val name = it.findViewById<EditText>(R.id.site_edit_name)!!
                    val save = it.findViewById<View>(R.id.site_save_btn)!!
                    name.setText("   "); save.performClick()
                    assertEquals(app.getString(R.string.error_name_required), name.error?.toString())
                    name.setText("V".repeat(192)); save.performClick()
                    assertEquals(app.getString(R.string.error_name_too_long), name.error?.toString())
                    name.setText("Hybrid C"); save.performClick()
                }
            }
            // The entity trait's spinner shows the variety created.
            waitFor(scenario) { a -> findAll(a.window.decorView, SpinnerWidget::class.java).firstOrNull {
                it.findViewById<AutoCompleteTextView>(R.id.spinner)!!.text.toString() == "Hybrid C" } }
            // The row's variety offers its create entry too (the dataset allows it): the row shows the variety created.
            scenario.onActivity { findAll(row, SpinnerWidget::class.java).first().findViewById<AutoCompleteTextView>(R.id.spinner)!!
                .let { it.onItemClickListener.onItemClick(null, null, it.adapter.count - 1, 0L) } }
            relay(scenario, null, 2) { screen -> screen.onActivity {
                it.findViewById<EditText>(R.id.site_edit_name)!!.setText("Hybrid E"); it.findViewById<View>(R.id.site_save_btn)!!.performClick() } }
            waitFor(scenario) { a -> findAll(a.window.decorView, MeasurementCollectionView::class.java).firstOrNull { variety(it) == "Hybrid E" } }

            // The plot button: a plot like the row's, of a new variety.
            val created = relay(scenario, { row.findViewById<View>(R.id.confirmButton)!!.performClick() }, Activity.RESULT_OK) { screen ->
                val spinner = waitFor(screen) { a -> a.findViewById<MaterialBestSpinner<*>>(R.id.spi_dimension)?.takeIf { (it.adapter?.count ?: 0) > 0 } }
                screen.onActivity {
                    assertEquals(CreatePlotActivity::class.java, it.javaClass)
                    assertEquals(row.attachedItem.plot?.id, it.intent.getStringExtra("plot_template_id_extra"))
                    it.findViewById<View>(R.id.btn_save)!!.performClick()
                    assertEquals(app.getString(R.string.select_an_option), spinner.error?.toString())
                    // The last choice names a new variety.
                    spinner.onItemClickListener.onItemClick(null, null, spinner.adapter.count - 1, 0L)
                    it.findViewById<EditText>(R.id.txt_dim_name)!!.setText("Hybrid D")
                    it.findViewById<View>(R.id.btn_save)!!.performClick()
                }
            }.resultData
            val plotId = created.getStringExtra("plot_id")!!
            val shown = waitFor(scenario) { a -> findAll(a.window.decorView, MeasurementCollectionView::class.java).firstOrNull { it.attachedItem.plot?.id == plotId } }
            val varieties = GlobalContext.get().get<SyncDao>().getAll().map { it as DimensionModel }
            assertEquals(created.getStringExtra("dim_id"), varieties.single { it.name == "Hybrid D" }.id)
            assertTrue(shown.attachedItem.plot!!.dimensions.any { it.dimensionId == created.getStringExtra("dim_id") })
            assertEquals("Hybrid D", variety(shown))
            assertTrue(varieties.any { it.name == "Hybrid C" && it.state == SyncState.DRAFT })
        } // leaving the form saves what it holds

        // The next (full) sync takes both created varieties and the observation naming them to the server; the row's
        // variety stays on the device.
        uploadAsSelectiveTenant(sync, uploadOnly = false)
        val names = backend.server.data()["tenants"].first { it["slug"].asText() == ACME }["trials"][0]["dimensions"].associate { it["name"].asText() to it["id"].asText() }
        val fact = serverFact(ACME, FACT)
        assertEquals(names["Hybrid E"], fact["dim_2"].asText())
        assertEquals(names["Hybrid C"], fact["mes_409"].asText())
        assertTrue(GlobalContext.get().get<SyncDao>().getAll().any { (it as DimensionModel).name == "Hybrid E" })
    }

    /**
     * A row's apply-to-all dialog outlives a rotation of the form (the system makes the dialog anew); its Apply then
     * sets the value on every plot of the site, which the next sync takes to the server.
     */
    @Test
    fun `the apply-to-all dialog outlives a rotation and its value reaches every plot`() {
        val sync = syncAsSelectiveTenant()
        openForm(openDimensionSelection()).use { scenario ->
            val height = findAll(firstRow(scenario), DecimalWidget::class.java).single().parent as ViewGroup
            scenario.onActivity {
                height.findViewById<EditText>(R.id.measurement_input)!!.setText("9")
                height.findViewById<View>(R.id.menuButton)!!.performClick()
            }
            idle()
            scenario.onActivity { popupList().let { it.performItemClick(it.adapter.getView(0, null, it), 0, 0L) } }
            idle()
            scenario.recreate()
            rows(scenario)
            val apply = waitFor(scenario) { a ->
                ((a as FragmentActivity).supportFragmentManager.findFragmentByTag("apply-dialog") as DialogFragment?)?.dialog as AlertDialog?
            }
            scenario.onActivity { apply.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
            idle()
        } // leaving the form saves what it holds

        uploadAsSelectiveTenant(sync)
        val site = serverFacts(ACME).filter { it["dim_1"]?.asText() == "d-site-1" }
        assertTrue(site.size >= 4)
        assertTrue(site.all { it["mes_401"]?.asDouble() == 9.0 })
    }

    /**
     * The same for a v1 tenant (Old Farm Research, given the maize trial): a value saved in the form is committed and
     * goes up with the tenant's next (v1) sync.
     */
    @Test
    fun `a value saved in the form of a v1 tenant reaches the server with its next sync`() {
        // The maize trial as the seed has it (the other tests of this class change Acme's), set up as for Acme.
        val seeded = ObjectMapper().readTree(File("stubs/server/data.json"))["tenants"].first { it["slug"].asText() == ACME }["trials"][0]
        backend.server.edit { data ->
            (data.withArray("tenants").first { it["slug"].asText() == OLD_FARM } as ObjectNode).put("expiration_date", "2099-12-31")
                .putArray("trials").add(seeded)
        }
        setUpTrial(OLD_FARM)
        val sync = steps.syncAsV1Tenant()
        assertTrue(SyncService.getSyncState().isSuccess)

        openForm(openDimensionSelection()).use { scenario ->
            val row = firstRow(scenario)
            assertEquals(FACT, row.attachedItem.fact.id)
            scenario.onActivity { findAll(row, DecimalWidget::class.java).single().findViewById<EditText>(R.id.measurement_input)!!.setText("23,5") }
        } // leaving the form saves what it holds
        ActivityScenario.launch<Activity>(sync).use { steps.runStartedSync() }
        assertTrue(SyncService.getSyncState().isSuccess)
        assertEquals(23.5, serverFact(OLD_FARM, FACT)["mes_401"].asDouble(), 0.0)
    }

    /** The company's setup of [tenant]'s maize trial: no scheduled visit observed, a trait of each kind beside its five. */
    private fun setUpTrial(tenant: String = ACME) = backend.server.edit { data ->
        val trial = data.withArray("tenants").first { it["slug"].asText() == tenant }["trials"][0] as ObjectNode
        trial.putArray("scheduled_visit_observations")
        (trial.withArray("dataset_dimension_metas").single { it["id"].asInt() == 302 } as ObjectNode).put("allow_create", true)
        val metas = trial.withArray("measurement_metas")
        if (metas.any { it["id"].asInt() == 406 }) return@edit
        val notes = metas.single { it["id"].asInt() == 404 }
        fun add(id: Int, name: String, type: String) = (notes.deepCopy<ObjectNode>()).apply {
            put("id", id); put("name", name); put("code", name.take(3).uppercase()); put("order", id - 400); put("internal_order", id - 400)
            put("type", type); put("help_text", "")
        }.also { metas.add(it) }
        add(406, "Emergence date", "date")
        (add(407, "Stand score", "integer")["validation"] as ObjectNode).put("number_min_value", 1.0).put("number_max_value", 5.0)
        (metas.single { it["id"].asInt() == 401 }["validation"] as ObjectNode).put("number_min_value", 5.0).put("number_max_value", 250.0)
        add(408, "Plants per row", "integer")
        add(409, "Variety", "entity").put("dimension_meta_id", 2).put("allow_create_dimension", true)
            .putArray("limit_to").add("d-var-1").add("d-var-2")
        add(410, "Remarks", "string_long")
        add(411, "Signed", "signature")
        add(412, "Area", "geo")
        add(413, "Spot", "location")
    }

    /** anna signs in to Acme Seeds, chooses the maize trial and syncs it; the sync screen's intent. */
    private fun syncAsSelectiveTenant(): Intent {
        setUpTrial()
        val sync = steps.openFirstSync()
        steps.choose(SyncedTrial.TRIAL)
        val controller = GlobalContext.get().get<SyncController>()
        steps.open(sync).use { compose.waitUntil(SYNC_TIMEOUT) { idle(); controller.getState().value is SyncState2.Done } }
        return sync
    }

    /** The sync screen's upload only (or its full sync), to its own end. */
    private fun uploadAsSelectiveTenant(sync: Intent, uploadOnly: Boolean = true) {
        val controller = GlobalContext.get().get<SyncController>()
        val before = controller.getState().value
        steps.open(Intent(sync).putExtra("UPLOAD_ONLY", uploadOnly)).use {
            compose.waitUntil(SYNC_TIMEOUT) { idle(); controller.getState().value.let { it is SyncState2.Done && it !== before } }
        }
    }

    /**
     * From the main screen: the trial from the list, its observation groups tab, the dataset, its site selection and
     * North field: the dimension selection's intent.
     */
    private fun openDimensionSelection(): Intent {
        val main = steps.waitForStarted(MainActivity::class.java)
        val detail = steps.open(main).use {
            steps.waitForText(TRIAL_NAME)
            compose.onNodeWithText(TRIAL_NAME).performClick()
            steps.waitForStarted(TrialDetailActivity::class.java)
        }
        val sites = steps.open(detail).use { scenario ->
            lateinit var tabs: TabLayout
            waitFor(scenario) { a -> findAll(a.window.decorView, TabLayout::class.java).singleOrNull()?.takeIf { it.tabCount > 1 }?.also { tabs = it } }
            scenario.onActivity { tabs.getTabAt(1)!!.select() }
            steps.waitForText(DATASET_NAME)
            compose.onNodeWithText(DATASET_NAME).performClick()
            steps.waitForStarted(SiteSelectionActivity::class.java)
        }
        assertEquals(DATASET, sites.getIntExtra("dataset_id", 0))
        return steps.open(sites).use {
            // The site's row (under its header; both name it with its partner and customer, the row has its counts too).
            val row = hasText("North field", substring = true) and
                SemanticsMatcher("a row with counts") { (it.config.getOrNull(SemanticsProperties.Text)?.size ?: 0) > 1 }
            compose.waitUntil(AppSteps.TIMEOUT) { idle(); compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(row)[0].performClick()
            steps.waitForStarted(DimensionSelectionActivity::class.java)
        }
    }

    /** The dimension selection's Start, once it has loaded: the form, as the dimension selection opens it. */
    private fun openForm(selection: Intent): ActivityScenario<Activity> {
        val form = steps.open(selection).use { scenario ->
            val start = waitFor(scenario) { a ->
                a.findViewById<View>(R.id.add_button)?.takeIf { a.findViewById<View>(R.id.loading_text)?.visibility != View.VISIBLE &&
                    (a.findViewById<RecyclerView>(R.id.list)?.childCount ?: 0) > 0 }
            }
            scenario.onActivity { start.performClick() }
            steps.waitForStarted(MeasurementActivity::class.java)
        }
        return steps.open(form)
    }

    /** The server's copy of an observation of [tenant]'s maize trial. */
    private fun serverFact(tenant: String, id: String): JsonNode = serverFacts(tenant).first { it["id"].asText() == id }

    private fun serverFacts(tenant: String): JsonNode = backend.server.data()["tenants"].first { it["slug"].asText() == tenant }["trials"][0]["facts"]

    /** The text of a form row's variety spinner (the plot's dimension spinners come first). */
    private fun variety(row: MeasurementCollectionView) =
        findAll(row, SpinnerWidget::class.java).first().findViewById<AutoCompleteTextView>(R.id.spinner)!!.text.toString()

    /** The stored picture [name] has a dark pixel. */
    private fun hasInk(name: String): Boolean {
        val picture = BitmapFactory.decodeFile(FileManager.getInstance().existingPictureFile(name)!!.absolutePath)
        return (0 until picture.width).any { x -> (0 until picture.height).any { y -> Color.red(picture.getPixel(x, y)) < 100 } }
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

    @Suppress("UNCHECKED_CAST")
    private fun rows(scenario: ActivityScenario<Activity>): Pair<RecyclerView, RecyclerArrayAdapter<MeasurementItem, *>> {
        val list = waitFor(scenario) { a -> findAll(a.window.decorView, MeasurementCollectionView::class.java).firstOrNull()?.parent as RecyclerView? }
        return list to list.adapter as RecyclerArrayAdapter<MeasurementItem, *>
    }

    private fun firstRow(scenario: ActivityScenario<Activity>): MeasurementCollectionView =
        waitFor(scenario) { findAll(it.window.decorView, MeasurementCollectionView::class.java).firstOrNull() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper and the loaders' threads run until the activity shows what [find] looks for. */
    private fun <T : Any> waitFor(scenario: ActivityScenario<Activity>, find: (Activity) -> T?): T {
        var found: T? = null
        val end = System.currentTimeMillis() + AppSteps.TIMEOUT
        while (found == null && System.currentTimeMillis() < end) {
            // With the next frames too: a view the app changed is laid out anew.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            scenario.onActivity { found = find(it) }
            if (found == null) Thread.sleep(50)
        }
        if (found == null) scenario.onActivity { dump(it.window.decorView, "") }
        return found ?: throw AssertionError("not shown in time")
    }

    private fun <T> findAll(view: View, type: Class<T>): List<T> =
        if (type.isInstance(view)) listOf(type.cast(view))
        else if (view is ViewGroup) (0 until view.childCount).flatMap { findAll(view.getChildAt(it), type) }
        else emptyList()

    private fun dump(v: View, indent: String) {
        val id = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        println("$indent${v.javaClass.simpleName} $id vis=${v.visibility} '${(v as? TextView)?.text ?: ""}'")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent  ")
    }

    companion object {
        private const val SYNC_TIMEOUT = 60_000L
        private const val ACME = "acme"
        private const val OLD_FARM = "oldfarm"
        private const val TRIAL_NAME = "Maize hybrid yield 2025"
        private const val DATASET = 201
        private const val DATASET_NAME = "Plot observations"
        private const val FACT = "5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1f01"

        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
