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
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.belvania.fieldtrials.FieldTrialsApplication
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.mvvm.ui.qrreader.QRReaderActivity
import com.belvania.fieldtrials.overview.views.OverviewLocationAccuracyIndicatorView
import com.belvania.fieldtrials.overview.views.ValuesOverviewView
import com.belvania.fieldtrials.qrCodePicture
import app.inappmessaging.storage.CampaignDao
import app.inappmessaging.storage.GroupDao
import app.inappmessaging.storage.MetricsDao
import app.inappmessaging.storage.StorageDao
import app.models.BrameTorModel
import app.models.EntryDimensionModel
import app.models.FactMeasurementModel
import app.models.FactMeasurementValue
import app.models.FactModel
import app.models.MeasurementType2
import app.models.Observation
import app.models.SyncState
import app.trait.action.SetValueTraitActionModel
import app.trait.action.TraitActionType
import java.time.Duration
import kotlinx.datetime.Clock
import org.koin.java.KoinJavaComponent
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
 * The overview's tools beside value entry: the grid view, a plot's QR code read from the overview, the
 * location accuracy indicator, the barcode editor (its camera screen reads the code), the trait actions a
 * barcode scanner triggers and add dimension (add plot: SharedStoreOverviewToolsTest). The overview is opened as the
 * site selection opens it (OverviewScreen, trial 101 as synced).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h1920dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverviewToolsJobTest {
    private val app: FieldTrialsApplication get() = ApplicationProvider.getApplicationContext()

    @After
    fun lookAway() {
        StandInCamera.scene = null
    }

    /** The stored facts' column (not deleted ones), oldest first; a trait's value is mes_<its order>. */
    private fun facts(column: String = "state") =
        SyncedTrial.texts("SELECT $column FROM Fact WHERE isDeleted = 0 ORDER BY createdTimestamp, id")

    private fun dimension(name: String, column: String) = SyncedTrial.texts("SELECT $column FROM Dimension WHERE name = ?", name)

    private inline fun <reified T : Any> store(): T = KoinJavaComponent.get(T::class.java)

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
        OverviewScreen({ it.copy(warnLocationAccuracy = true, requiredLocationAccuracy = 20) }).use { screen ->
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

    /** A further trait (order 5) of the Emergence visit, as a sync stores it. */
    private fun seedTrait(id: Int, name: String, type: MeasurementType2, configure: (BrameTorModel) -> BrameTorModel = { it }) {
        store<GroupDao>().replaceAll(listOf(configure(SyncedTrial.trait(id, name, name.uppercase(), 5, type).copy(isRequired = false))))
        store<CampaignDao>().replaceAll(listOf(Observation(806, 701, id)))
    }

    /**
     * The barcode editor: its scan button opens the camera screen, whose camera (StandInCamera, decoded through the ML
     * Kit stand-in and ZXing) reads the plot's label; Save puts it into the value, which is stored for the sync.
     */
    @Test
    fun `the barcode editor reads a code with the camera into the value`() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        StandInCamera.scene = qrCodePicture("LBL-202")
        OverviewScreen(seed = { seedTrait(405, "Label", MeasurementType2.BARCODE) }).use { screen ->
            screen.tap(screen.cells("Label")[0])
            screen.tap(screen.byId(R.id.select_value))
            screen.waitUntil { screen.texts().any { it.contains("LBL-202") } }
            screen.tap(screen.byId(R.id.save))
            screen.waitUntil { screen.all().none { it.id == R.id.camera_preview && it.isShown } }
            screen.tap(screen.byId(R.id.next))
            screen.waitUntil { facts().isNotEmpty() }
            assertEquals(listOf("LBL-202"), facts("mes_5"))
        }
    }

    /**
     * Trait actions on a barcode: a scanner typing into the overview (keys, then Enter) reads the label of plot 102;
     * the trial's set_value action (source: the label trait, target: Notes) puts its value into that plot's Notes,
     * stored for the sync.
     */
    @Test
    fun `a scanned label runs the trial's barcode action on its plot`() = OverviewScreen(seed = {
        seedTrait(405, "Label", MeasurementType2.BARCODE)
        store<CampaignDao>().replaceAll(listOf(Observation(807, 701, 404)))
        val now = Clock.System.now()
        store<StorageDao>().saveRecord(FactModel("5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1f02", now, now, null, null, null, null, null,
            null, null, SyncState.SYNCED, false, false, false, "5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1f02",
            listOf(EntryDimensionModel(1, 1, "d-site-1"), EntryDimensionModel(2, 2, "d-var-2"), EntryDimensionModel(3, 3, "d-rep-1")),
            listOf(FactMeasurementModel(null, 405, 5, FactMeasurementValue.create(MeasurementType2.BARCODE, "LBL-102", false, null))),
            "d-site-1", "v-1", null, 201))
        store<MetricsDao>().replaceAll(listOf(SetValueTraitActionModel(1, TraitActionType.SET_VALUE, "barcode", 405, 404,
            SyncedTrial.TRIAL, "checked")))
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
        assertEquals(listOf("synced"), facts())
        scan("LBL-102")
        screen.waitUntil { facts("mes_4") == listOf("checked") }
        assertEquals(listOf("LBL-102"), facts("mes_5"))
        assertEquals(listOf("committed"), facts())
    }

    /**
     * Add dimension (an entity trait that allows new dimensions, here a previous variety): the choice editor's add
     * option opens the add-dimension screen; the name saved becomes a draft dimension of the trial and the value.
     */
    @Test
    fun `add dimension from a choice editor stores the new option as the value`() = OverviewScreen(seed = {
        seedTrait(406, "Previous variety", MeasurementType2.ENTITY) { it.copy(shouldAllowCreatingDimension = true, dimensionMetaId = 2) }
    }).use { screen ->
        screen.tap(screen.cells("Previous variety")[0])
        screen.tap(screen.byId(R.id.add_button))
        // An empty name is refused with its message.
        screen.tap(screen.byId(R.id.save))
        assertTrue(screen.byId<TextView>(R.id.error).text.contains(app.getString(R.string.s_name_is_required, "").trim()))
        screen.onScreen { screen.byId<TextView>(R.id.name).text = "Hybrid D-1" }
        screen.idle()
        screen.tap(screen.byId(R.id.save))
        screen.waitUntil { dimension("Hybrid D-1", "state") == listOf("draft") }
        screen.waitUntil { screen.value(screen.cells("Previous variety")[0]) == "Hybrid D-1" }
        screen.tap(screen.byId(R.id.next))
        screen.waitUntil { facts("mes_5") == dimension("Hybrid D-1", "id") }
    }

    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
