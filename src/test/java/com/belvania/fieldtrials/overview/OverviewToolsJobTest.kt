package com.belvania.fieldtrials.overview

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.belvania.fieldtrials.FieldTrialsApplication
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.backend.db.models.BrameTor
import com.belvania.fieldtrials.backend.db.models.Fact
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit
import com.belvania.fieldtrials.backend.db.models.ScheduledVisitObservation
import com.belvania.fieldtrials.backend.db.models.Trial
import com.belvania.fieldtrials.backend.db.models.Validation
import com.belvania.fieldtrials.backend.db.models.Visit
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitAction
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitActionTrigger
import com.belvania.fieldtrials.mvvm.ui.qrreader.QRReaderActivity
import com.belvania.fieldtrials.overview.views.OverviewLocationAccuracyIndicatorView
import com.belvania.fieldtrials.overview.views.ValuesOverviewView
import com.belvania.fieldtrials.qrCodePicture
import com.belvania.fieldtrials.utils.Dao
import java.time.Duration
import java.util.Date
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import standin.camera.StandInCamera
import views.OverviewContainerView

/**
 * Issue 8, the overview's tools beside value entry: the grid view, a plot's QR code read from the overview, the
 * location accuracy indicator, the barcode editor (its camera screen reads the code: issue 10), the trait actions a
 * barcode scanner triggers, add plot and add dimension. The overview is opened as the site selection opens it
 * (OverviewScreen, trial 101 as synced).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h1920dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverviewToolsJobTest {
    private val app: FieldTrialsApplication get() = ApplicationProvider.getApplicationContext()

    @After
    fun lookAway() {
        StandInCamera.scene = null
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    private fun facts(): List<Fact> = Dao.fact.queryForAll().filter { !it.deleted }

    private fun toolbarAction(screen: OverviewScreen, id: Int) = screen.onScreen {
        screen.all().filterIsInstance<Toolbar>().first { it.menu.findItem(id) != null }.menu.performIdentifierAction(id, 0)
    }.also { screen.idle() }

    /** The view-type button of the app bar turns the list into the grid (plots by traits); a grid cell edits its value. */
    @Test
    fun `the grid view shows the plots' values and edits one`() = OverviewScreen().use { screen ->
        toolbarAction(screen, R.id.action_overflow)
        screen.waitUntil { screen.all().any { it is ValuesOverviewView && it.isShown } }
        val grid = screen.all().first { it.id == R.id.values_recycler_vertical } as RecyclerView
        screen.waitUntil { grid.adapter!!.itemCount == 8 && grid.childCount > 0 }
        screen.tap(grid.getChildAt(0))
        screen.type("42")
        screen.tap(screen.byId(R.id.button_action))
        screen.waitUntil { facts().size == 1 }
        screen.waitUntil { (grid.getChildAt(0) as TextView).text.toString() == "42" }
    }

    /**
     * The global menu's QR item opens the QR reader; the code it hands back selects that plot in the overview (the
     * list scrolls to it); a code of no plot of the site: the "no match" alert.
     */
    @Test
    @Config(qualifiers = "w1080dp-h640dp")
    fun `a plot's QR code read from the overview opens that plot`() = OverviewScreen().use { screen ->
        // The global menu is the open value's (its app bar's menu).
        screen.tap(screen.cells("Plant height")[0])
        fun readQr(code: String) {
            toolbarAction(screen, R.id.action_danger)
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            screen.onScreen { shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_change_reason)) }
            screen.idle()
            screen.onScreen { activity ->
                val started = shadowOf(activity).nextStartedActivityForResult
                assertEquals(QRReaderActivity::class.java.name, started.intent.component!!.className)
                shadowOf(activity).receiveResult(started.intent, QRReaderActivity.RESULT_QR_READ, Intent().putExtra("extra_key_qr", code))
            }
            screen.idle()
        }
        readQr("p-202")
        val list = screen.all().first { it is RecyclerView && it.isShown && it.adapter?.itemCount ?: 0 > 8 } as RecyclerView
        screen.waitUntil { (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0 }
        assertTrue(screen.texts().toString(), screen.texts().contains("202"))

        readQr("p-999")
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(alert.isShowing)
        assertEquals(app.getString(R.string.qr_scan_no_match_description), shadowOf(alert).message.toString())
    }

    private fun fix(accuracy: Float) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.09; longitude = 5.12; this.accuracy = accuracy; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /**
     * A trial that warns on poor GPS accuracy (here 20 m): a cell opened with a 35 m fix asks first (the
     * insufficient-accuracy dialog), Continue opens the editor, whose app bar shows the accuracy; a better fix
     * updates it.
     */
    @Test
    fun `the location accuracy indicator shows the GPS accuracy and warns when it is poor`() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        OverviewScreen({ it.warnLocationAccuracy = true; it.requiredLocationAccuracy = 20 }).use { screen ->
            fix(35f)
            screen.idle()
            screen.tap(screen.cells("Plant height")[0])
            val warning = screen.dialog()!!
            assertTrue(shadowOf(warning).message.toString().contains("35m"))
            screen.onScreen { warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
            screen.idle()
            fun indicator() = screen.all().filterIsInstance<OverviewLocationAccuracyIndicatorView>().first { it.isShown }
                .findViewById<TextView>(R.id.accuracy_text)!!.text.toString()
            screen.waitUntil { indicator() == "35m" }
            // A second fix after the location request's interval (the platform drops one sooner).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            fix(4f)
            screen.waitUntil { indicator() == "4m" }
        }
    }

    /** A further trait (order 3) of the Emergence visit, as a sync stores it. */
    private fun seedTrait(id: String, name: String, type: String, configure: BrameTor.() -> Unit = {}) {
        Dao.mm.createOrUpdate(BrameTor(id).apply {
            this.name = name; code = name.uppercase(); order = 3; internalOrder = 3; this.type = type
            dataset = Dao.dataset.queryForId("201"); fileName = ""; filePublicURL = ""; validation = Validation().apply { required = false }
        }.apply(configure))
        app.databaseHelper.getDao(ScheduledVisitObservation::class.java).createOrUpdate(ScheduledVisitObservation().apply {
            this.id = "803"; scheduledVisit = ScheduledVisit("701"); brameTor = BrameTor(id)
        })
    }

    /**
     * The barcode editor: its scan button opens the camera screen, whose camera (StandInCamera, decoded through the ML
     * Kit stand-in and ZXing) reads the plot's label; Save puts it into the value, which is stored for the sync.
     */
    @Test
    fun `the barcode editor reads a code with the camera into the value`() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        StandInCamera.scene = qrCodePicture("LBL-202")
        OverviewScreen(seed = { seedTrait("405", "Label", "barcode") }).use { screen ->
            screen.tap(screen.cells("Label")[0])
            screen.tap(screen.byId(R.id.select_value))
            screen.waitUntil { screen.texts().any { it.contains("LBL-202") } }
            screen.tap(screen.byId(R.id.save))
            screen.waitUntil { screen.all().none { it.id == R.id.camera_preview && it.isShown } }
            screen.tap(screen.byId(R.id.next))
            screen.waitUntil { facts().isNotEmpty() }
            assertEquals("LBL-202", facts().single().getMeasurement(Dao.mm.queryForId("405")))
        }
    }

    /**
     * Trait actions on a barcode: a scanner typing into the overview (keys, then Enter) reads the label of plot 102;
     * the trial's set_value action (source: the label trait, target: Notes) puts its value into that plot's Notes,
     * stored for the sync.
     */
    @Test
    fun `a scanned label runs the trial's barcode action on its plot`() = OverviewScreen(seed = {
        seedTrait("405", "Label", "barcode")
        val ddms = Dao.ddm.queryForAll().onEach { it.dimensionMeta = Dao.dm.queryForId(it.dimensionMeta.id) }.associateBy { it.id }
        Dao.fact.create(Fact(UUID.randomUUID()).apply {
            historyId = UUID.randomUUID(); timestamp = Date(); createdTimestamp = timestamp; state = "synced"
            visit = Visit("v-1"); dataset = Dao.dataset.queryForId("201"); referenceDimId = "d-site-1"
            setDimension(ddms.getValue("301"), "d-site-1"); setDimension(ddms.getValue("302"), "d-var-2"); setDimension(ddms.getValue("303"), "d-rep-1")
            setMeasurement(Dao.mm.queryForId("405"), "LBL-102")
        })
        app.databaseHelper.getDao(TraitAction::class.java).create(TraitAction().apply {
            id = "ta-1"; sourceBrameTor = BrameTor("405"); trial = Trial("101"); type = TraitAction.TYPE_SET_VALUE
            trigger = TraitActionTrigger.BARCODE; targetMeasurementValue = "checked"; targetBrameTor = BrameTor("404")
            additionalPropertiesJson = "{}"
        })
    }).use { screen ->
        val container = screen.all().first { it is OverviewContainerView } as OverviewContainerView
        fun scan(label: String) = screen.onScreen {
            for (c in label + "\n") {
                val code = when {
                    c.isDigit() -> KeyEvent.KEYCODE_0 + (c - '0')
                    c == '-' -> KeyEvent.KEYCODE_MINUS
                    c == '\n' -> KeyEvent.KEYCODE_ENTER
                    else -> KeyEvent.KEYCODE_A + (c - 'A')
                }
                container.onKeyDown(code, KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, if (c.isLetter()) KeyEvent.META_SHIFT_ON else 0))
            }
        }.also { screen.idle() }
        // A label of no plot of the visit changes nothing.
        scan("LBL-999")
        assertEquals(listOf("synced"), facts().map { it.state })
        scan("LBL-102")
        screen.waitUntil { facts().any { it.getMeasurement(Dao.mm.queryForId("404")) == "checked" } }
        val fact = facts().single()
        assertEquals("LBL-102", fact.getMeasurement(Dao.mm.queryForId("405")))
        assertEquals("committed", fact.state)
    }

    /**
     * Add plot (a customer trial's grid: the plot row's add button): the add-plot screen names the new plot after the
     * template plot, takes a new variety's name and stores the plot and the variety as drafts; the grid gains a row.
     */
    @Test
    fun `add plot from the grid stores a plot with a new variety`() = OverviewScreen({ it.plotDesign = "customer" }).use { screen ->
        // The spinner tells a choice once, as a device does (Robolectric's own spinner tells each setSelection again).
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        toolbarAction(screen, R.id.action_overflow)
        screen.waitUntil { screen.all().any { it.id == R.id.rowAction && it.isShown } }
        screen.tap(screen.all().first { it.id == R.id.rowAction && it.isShown })
        // Save before a variety is chosen: the form says the choice is needed and stores nothing.
        screen.tap(screen.byId(R.id.save))
        assertTrue(screen.byId<TextView>(R.id.error).text.contains(app.getString(R.string.selection_required_s, "").trim()))
        val spinner = screen.byId<Spinner>(R.id.spinner)
        screen.onScreen { spinner.setSelection(spinner.adapter.count - 1) }
        screen.idle()
        screen.onScreen { screen.byId<TextView>(R.id.name).text = "Hybrid C-3" }
        screen.idle()
        screen.tap(screen.byId(R.id.save))
        screen.waitUntil { Dao.plot.queryForAll().size == 5 }
        val variety = Dao.dimension.queryForAll().single { it.name == "Hybrid C-3" }
        assertEquals("draft", variety.state)
        val grid = screen.all().first { it.id == R.id.values_recycler_vertical } as RecyclerView
        screen.waitUntil { grid.adapter!!.itemCount == 10 }
    }

    /**
     * Add dimension (an entity trait that allows new dimensions, here a previous variety): the choice editor's add
     * option opens the add-dimension screen; the name saved becomes a draft dimension of the trial and the value.
     */
    @Test
    fun `add dimension from a choice editor stores the new option as the value`() = OverviewScreen(seed = {
        seedTrait("406", "Previous variety", "entity") { allowCreateDimension = true; dimensionMeta = Dao.dm.queryForId("2") }
    }).use { screen ->
        screen.tap(screen.cells("Previous variety")[0])
        screen.tap(screen.byId(R.id.add_button))
        // An empty name is refused with its message.
        screen.tap(screen.byId(R.id.save))
        assertTrue(screen.byId<TextView>(R.id.error).text.contains(app.getString(R.string.s_name_is_required, "").trim()))
        screen.onScreen { screen.byId<TextView>(R.id.name).text = "Hybrid D-1" }
        screen.idle()
        screen.tap(screen.byId(R.id.save))
        screen.waitUntil { Dao.dimension.queryForAll().any { it.name == "Hybrid D-1" } }
        val dimension = Dao.dimension.queryForAll().single { it.name == "Hybrid D-1" }
        assertEquals("draft", dimension.state)
        screen.waitUntil { screen.value(screen.cells("Previous variety")[0]) == "Hybrid D-1" }
        screen.tap(screen.byId(R.id.next))
        screen.waitUntil { facts().any { it.getMeasurement(Dao.mm.queryForId("406")) == dimension.id } }
    }

    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
