package com.belvania.fieldtrials.overview

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.os.Environment
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.sync11.SyncState2
import app.sync7.SyncController
import com.belvania.fieldtrials.AppSteps
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.activities.CameraActivity
import com.belvania.fieldtrials.overview.addplot.AddPlotView
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

/**
 * The store split: the overview's extras on a v2-synced trial (acme's maize trial, downloaded by its
 * selective sync into the shared store only) write the shared store; so do a video trait's clip and add plot,
 * on a phone's screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class SharedStoreOverviewToolsTest {

    @get:Rule
    val compose = createEmptyComposeRule()
    private val steps = AppSteps(compose)

    /** The main screen's first sync downloads trial 101 with the selective sync; My visits opens its visit's overview. */
    private fun synced(): OverviewScreen {
        val sync = steps.openFirstSync()
        steps.choose(101)
        val controller = GlobalContext.get().get<SyncController>()
        steps.open(sync).use { compose.waitUntil(60_000) { steps.idle(); controller.getState().value is SyncState2.Done } }
        return OverviewScreen(OverviewScreen.fromMyVisits(steps, compose))
    }

    /** On the screen where a finger reaches it. */
    private fun reachable(v: View) = v.isShown && v.getGlobalVisibleRect(Rect())

    @After
    fun spinnerAsRobolectricHasIt() {
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    /** The trial asks for a location within 20 m; the device has no fix, and the user goes on without it. */
    private fun goOnWithoutFix(screen: OverviewScreen) {
        screen.dialog()?.takeIf { it.isShowing }?.let { screen.onScreen { _ -> it.getButton(DialogInterface.BUTTON_POSITIVE).performClick() } }
        screen.idle()
    }

    /** Opens the first plot's cell of the trait. */
    private fun edit(screen: OverviewScreen, trait: String) {
        screen.tap(screen.cells(trait)[0])
        goOnWithoutFix(screen)
    }

    /** A comment typed on the cell's picture page is stored as the fact's extra, with its extra log, for sync. */
    @Test
    fun `a comment on a cell is stored as an extra of its fact`() = synced().use { screen ->
        edit(screen, "Plant height")
        screen.tap(screen.byId(R.id.empty_image))
        screen.onScreen { screen.byId<TextView>(R.id.comment_text).text = "Lodging" }
        screen.waitUntil { text("SELECT comment FROM Extra WHERE factId = '$FACT' AND isDeleted = 0") == "Lodging" }
        assertEquals("401", text("SELECT brameTorId FROM Extra WHERE factId = '$FACT'"))
        assertEquals("1", text("SELECT COUNT(*) FROM ExtraLog WHERE comment = 'Lodging'"))
    }

    /**
     * A video trait (plot video): its take-video button opens the camera screen for a clip; the clip it hands back,
     * confirmed, is stored as the cell's value for the sync.
     */
    @Test
    fun `a clip recorded for a video trait is stored as its value`() = synced().use { screen ->
        // The device's shared storage, where the app keeps its videos, is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        edit(screen, "Plot video")
        screen.tap(screen.byId(R.id.videoButton))
        val clip = screen.onScreen { activity ->
            val camera = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .first { it.intent.component?.className == CameraActivity::class.java.name }
            val clip = File(camera.intent.getStringExtra(CameraActivity.EXTRA_OUTPUT_PATH)!!).apply { writeBytes(byteArrayOf(0, 0, 0, 24)) }
            shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra(CameraActivity.EXTRA_OUTPUT_PATH, clip.path))
            clip
        }
        screen.idle()
        goOnWithoutFix(screen)
        // Next (the editor's first action) confirms the value.
        screen.tap(screen.byId(R.id.first_button))
        screen.waitUntil { text("SELECT mes_5 FROM Fact WHERE id = '$FACT'") == clip.name }
    }

    /**
     * Add plot on a trial the company lays out by customer (the grid's row action): the grid fills the screen below its
     * headers with the plots beside their values; Save before a variety is chosen says the choice is needed; the plot
     * saved with a new variety stores both as drafts, and the overview comes back with the new plot.
     */
    @Test
    fun `add plot stores a plot with a new variety and returns to the overview with it`() {
        backend.server.edit { data -> (data["tenants"][0]["trials"][0] as ObjectNode).put("plot_design", "customer") }
        synced().use { screen ->
            // The spinner tells a choice once, as a device does (Robolectric's own spinner tells each setSelection again).
            System.setProperty("robolectric.useRealSpinnerSelection", "true")
            screen.onScreen { screen.all().filterIsInstance<Toolbar>().first { it.menu.findItem(R.id.action_overflow) != null }
                .menu.performIdentifierAction(R.id.action_overflow, 0) }
            screen.waitUntil { screen.all().any { it.id == R.id.rowAction && reachable(it) } }
            assertTrue(screen.all().any { it is TextView && it.text.toString() == "18.5" && reachable(it) })
            screen.tap(screen.all().first { it.id == R.id.rowAction && reachable(it) })
            screen.tap(screen.byId(R.id.save))
            assertTrue(screen.byId<TextView>(R.id.error).text.contains(screen.onScreen { it.getString(R.string.selection_required_s, "").trim() }))
            val spinner = screen.byId<Spinner>(R.id.spinner)
            screen.onScreen { spinner.setSelection(spinner.adapter.count - 1) }
            screen.idle()
            screen.onScreen { screen.byId<TextView>(R.id.name).text = "Hybrid C-3" }
            screen.idle()
            screen.tap(screen.byId(R.id.save))
            screen.waitUntil { screen.all().none { it is AddPlotView } }
            // The new plot is the third; the user scrolls the plots down by a screenful to it.
            screen.onScreen { screen.byId<RecyclerView>(R.id.values_recycler_header).let { it.scrollBy(0, it.height) } }
            screen.waitUntil { screen.all().any { it is TextView && it.text.toString() == "103" && reachable(it) } }
            assertEquals(listOf("draft"), SyncedTrial.texts("SELECT state FROM Dimension WHERE name = 'Hybrid C-3'"))
            // The new plot ends the template's row (after plots 101 and 102); its variety is a choice of the plot meta.
            assertEquals(listOf("3/103"), SyncedTrial.texts("SELECT columnPosition || '/' || number FROM Plot WHERE isCustomerPlot = 1"))
            assertEquals(listOf("302"), SyncedTrial.texts("SELECT l.datasetDimensionMetaId FROM DatasetDimensionMetaLimit l " +
                "JOIN Dimension d ON d.id = l.dimensionId WHERE d.name = 'Hybrid C-3'"))
        }
    }

    private fun driver() = GlobalContext.get().get<SqlDriver>()
    private fun text(sql: String): String? =
        driver().executeQuery(null, sql, { c -> QueryResult.Value(if (c.next().value) c.getString(0) else null) }, 0).value

    companion object {
        private const val FACT = "5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1f01"

        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
