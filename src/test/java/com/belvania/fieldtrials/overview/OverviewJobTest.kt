package com.belvania.fieldtrials.overview

import android.content.DialogInterface
import android.app.DatePickerDialog
import android.view.View
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import com.belvania.fieldtrials.FieldTrialsApplication
import com.belvania.fieldtrials.activities.SyncActivity
import androidx.appcompat.widget.Toolbar
import android.os.Environment
import org.robolectric.shadows.ShadowStatFs
import com.belvania.fieldtrials.R
import androidx.recyclerview.widget.RecyclerView
import com.belvania.fieldtrials.overview.views.OverviewFiltersActionView
import com.belvania.fieldtrials.overview.filters.components.ToggleRowView
import com.belvania.fieldtrials.overview.filters.components.ToggleView
import com.belvania.fieldtrials.StubBackend
import app.events.callbacks.EventListener
import org.koin.core.context.GlobalContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.koin.java.KoinJavaComponent
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.TableDao
import app.models.DatasetDimensionMetaModel
import app.models.DimensionMetaModel
import org.robolectric.annotation.Config

/**
 * The overview: the visit the site selection opens (OverviewRouterActivity with the trial, site and
 * visit) loads the site's plots and traits (ObservationPresenter over TrialDataController and the shared store) and
 * edits their values.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h1920dp")
class OverviewJobTest {

    /** The stored facts' column (not deleted ones), oldest first; plant height is mes_1. */
    private fun facts(column: String = "state") =
        SyncedTrial.texts("SELECT $column FROM Fact WHERE isDeleted = 0 ORDER BY createdTimestamp, id")

    @Test
    fun `the overview of a site's visit lists the site's plots with their traits`() = OverviewScreen().use { screen ->
        assertTrue(screen.texts().contains("North field observations"))
        assertTrue(screen.texts().containsAll(listOf("101", "Hybrid A, Rep 1", "Plant height", "Vigour")))
    }

    /**
     * A plant height (decimal, 0..400) outside its limits shows the editor's error and can't be confirmed; one within
     * them lands in the fact store marked for sync.
     */
    @Test
    fun `a typed plant height is checked against the trait's limits and stored for sync`() = OverviewScreen().use { screen ->
        screen.tap(screen.cells("Plant height")[0])
        screen.type("512")
        assertTrue(screen.dump(), screen.texts().any { it.contains("400") })
        assertFalse(screen.byId<View>(R.id.button_action).isEnabled)

        screen.type("123.5")
        assertTrue(screen.byId<View>(R.id.button_action).isEnabled)
        screen.tap(screen.byId(R.id.button_action))
        screen.waitUntil { facts().isNotEmpty() }
        assertEquals(listOf(123.5), plantHeights())
        assertEquals(listOf("committed"), facts())
        var pending = false
        GlobalContext.get().get<EventListener>().onEvent { pending = it }
        assertTrue(pending)
        screen.waitUntil { screen.value(screen.cells("Plant height")[0]) == "123.5" }
    }

    private fun plantHeights() = facts("mes_1").map { it?.toDouble() }

    /**
     * A trial that asks for a reason when a saved value changes: the new value waits for the reason; Save with no
     * reason chosen stores nothing; a chosen reason stores the value with a change reason log for the sync.
     */
    @Test
    fun `changing a saved value asks for a change reason`() = OverviewScreen({ it.copy(shouldEnforceReasonForEditingObservations = true) }).use { screen ->
        screen.enter(screen.cells("Plant height")[0], "100")
        screen.waitUntil { plantHeights() == listOf(100.0) }
        assertNull(screen.dialog())

        screen.enter(screen.cells("Plant height")[0], "150")
        val ask = screen.dialog()!!
        assertTrue(ask.isShowing)
        screen.onScreen { ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        screen.idle()
        assertEquals(listOf(100.0), plantHeights())

        screen.tap(screen.byId(R.id.button_action))
        val again = screen.dialog()!!
        screen.onScreen { again.listView.performItemClick(null, 0, 0); again.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        screen.waitUntil { plantHeights() == listOf(150.0) }
        assertEquals(facts("id"), SyncedTrial.texts("SELECT factId FROM ChangeReasonLog WHERE reason <> ''"))
    }

    /** Copy and fill (the editor's copy button, after its note): the value goes into the empty cells of its trait. */
    @Test
    fun `copy and fill puts a value into the trait's empty cells`() = OverviewScreen().use { screen ->
        screen.tap(screen.cells("Plant height")[0])
        screen.type("88")
        screen.tap(screen.byId(R.id.copy_button))
        val note = screen.dialog()!!
        screen.onScreen { note.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        screen.waitUntil { plantHeights() == List(4) { 88.0 } }
        assertEquals(List(4) { "committed" }, facts())
    }

    /**
     * The visit header's menu: duplicate the visit (a second visit of the site in the store), re-date it (the date
     * picker), delete it after the confirmation (flagged deleted for the sync).
     */
    @Test
    fun `the visit header menu duplicates, re-dates and deletes a visit`() = OverviewScreen().use { screen ->
        fun visits() = SyncedTrial.texts("SELECT id FROM Visit WHERE isDeleted = 0")
        fun visit(column: String) = SyncedTrial.texts("SELECT $column FROM Visit WHERE id = 'v-1'").single()
        screen.headerMenu("Visit", R.id.action_edit)
        screen.waitUntil { visits().size == 2 }

        screen.headerMenu("Visit", R.id.action_remove)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        screen.onScreen { picker.updateDate(2025, 4, 6); picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        screen.waitUntil { visit("date") == "2025-05-06" }

        screen.headerMenu("Visit", R.id.action_copy)
        val confirm = screen.dialog()!!
        screen.onScreen { confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        screen.waitUntil { visits().size == 1 }
        assertEquals("committed", visit("state"))
    }

    /** The observation help: the editor's help button shows the trait's help text (as synced). */
    @Test
    fun `the help button of an observation shows the trait's help`() = OverviewScreen().use { screen ->
        screen.tap(screen.cells("Plant height")[0])
        screen.tap(screen.byId(R.id.button_back))
        screen.waitUntil { screen.texts().contains("Height from soil to tassel tip") }
    }

    /**
     * Upload observations: with a value waiting for the sync, the global menu's upload item is enabled and opens the
     * sync screen (SyncActivity, whose SyncService sends the data: FullSyncJobTest).
     */
    @Test
    fun `the global menu's upload opens the sync for an entered value`() = OverviewScreen().use { screen ->
        // The device has room: the low-storage check before the upload lets it go on.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000)
        screen.enter(screen.cells("Plant height")[0], "123.5")
        screen.waitUntil { facts().isNotEmpty() }
        screen.onScreen { screen.all().filterIsInstance<Toolbar>().first { it.menu.findItem(R.id.action_danger) != null }
            .menu.performIdentifierAction(R.id.action_danger, 0) }
        screen.waitUntil { ShadowPopupMenu.getLatestPopupMenu()?.menu?.findItem(R.id.action_notes)?.isEnabled == true }
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        screen.onScreen { shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_notes)) }
        val app = FieldTrialsApplication.getInstance() as FieldTrialsApplication
        screen.waitUntil { generateSequence { shadowOf(app).nextStartedActivity }.any { it.component?.className == SyncActivity::class.java.name } }
    }

    /** Opens the filters screen (the app bar's filters button), changes it and applies it: the list reloads. */
    private fun filter(screen: OverviewScreen, change: () -> Unit) {
        screen.tap(screen.all().first { it is OverviewFiltersActionView && it.isShown })
        screen.waitUntil { screen.all().any { it.id == R.id.searchField && it.isShown } }
        change()
        screen.tap(screen.byId(R.id.applyButton))
    }

    private fun rows(screen: OverviewScreen) = screen.byId<RecyclerView>(R.id.recyclerViewList).adapter!!.itemCount

    /**
     * The filters screen: a plot name narrows the list to the plots whose name holds it, and a name no plot has
     * leaves the list empty.
     */
    @Test
    fun `filters narrow the list of plots`() = OverviewScreen().use { screen ->
        fun firstPlot() = screen.byId<TextView>(R.id.itemTitle).text.toString()
        val all = rows(screen)
        filter(screen) { screen.onScreen { screen.byId<TextView>(R.id.searchField).text = "20" } }
        screen.waitUntil { rows(screen) == all / 2 }
        assertEquals("201", firstPlot())

        filter(screen) { screen.onScreen { screen.byId<TextView>(R.id.searchField).text = "x" } }
        screen.waitUntil { rows(screen) == 0 }
    }

    /** A crop variety's chip in the filters screen narrows the list to the plots of that variety. */
    @Test
    fun `a dimension filter narrows the list of plots`() = OverviewScreen().use { screen ->
        val all = rows(screen)
        filter(screen) { screen.tap(screen.all().first { it.isShown && it.parent is ToggleView && (it as TextView).text == "Hybrid B-7" }) }
        screen.waitUntil { rows(screen) == all / 2 }
    }

    /**
     * The observation search (the filters screen's "View all observation units"): the observations found and picked
     * there are the only ones the grid shows.
     */
    @Test
    fun `the observation search narrows the observations of the grid`() = OverviewScreen().use { screen ->
        filter(screen) {
            screen.tap(screen.all().first { it.isShown && (it as? TextView)?.text == "View all observation units" })
            screen.onScreen { screen.byId<TextView>(R.id.view_filters_search_input).text = "height" }
            screen.idle()
            screen.tap(screen.all().first { it is ToggleRowView && it.isShown &&
                it.findViewById<TextView>(R.id.view_toggle_row_row_label)?.text == "Plant height" })
            screen.tap(screen.byId(R.id.app_bar_main_back_button))
        }
        screen.waitUntil { screen.cells("Vigour").isEmpty() }
        assertTrue(screen.cells("Plant height").isNotEmpty())
    }

    /**
     * A dataset with a free dimension (an optional one that the plots don't name, "Sample"): a stored value of the
     * visit shows again when its overview is opened anew.
     */
    @Test
    fun `the overview of a dataset with a free dimension shows its stored values`() {
        val sample = {
            KoinJavaComponent.get<TableDao>(TableDao::class.java).addAll(listOf(DimensionMetaModel(4, "Sample", "sample", false)))
            val metas = KoinJavaComponent.get<CounterDao>(CounterDao::class.java)
            val synced = metas.getAll()
            metas.clear()
            metas.replaceAll(synced + DatasetDimensionMetaModel(304, 4, 4, "visible", false, false, true, 201, 4, emptyList()))
        }
        OverviewScreen(seed = sample).use { screen ->
            screen.enter(screen.cells("Plant height")[0], "100")
            screen.waitUntil { plantHeights() == listOf(100.0) }
        }
        OverviewScreen(OverviewScreen.intent("v-1")).use { screen ->
            assertEquals("100", screen.value(screen.cells("Plant height")[0]))
        }
    }

    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
