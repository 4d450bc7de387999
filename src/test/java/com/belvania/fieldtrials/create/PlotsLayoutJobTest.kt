package com.belvania.fieldtrials.create

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.ExperimentDao
import app.models.DatasetDimensionMetaLimitModel
import app.models.DatasetDimensionMetaModel
import app.models.EntryDimensionModel
import app.models.PlotModel
import app.models.SyncState
import com.belvania.fieldtrials.AppSteps
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.overview.SyncedTrial
import com.belvania.fieldtrials.router.OverviewRouterActivity
import com.belvania.fieldtrials.views.widgets.SelectionOptionSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu
import views.LinearOverviewView
import java.time.Duration

/**
 * The plots layout: the overview of a site's visit opens it from its global menu ("New instance",
 * ObservationPresenter.openPlotsOverview) over the site's plots in the shared store. A trial with a manual
 * (split-grid) layout gets the grid (PlotsLayoutPresenter), where an empty cell's "Add" creates a plot through the
 * cell editor; any other trial gets the plot list (PlotSelectPresenter). A picked plot goes back to the overview.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h1920dp")
class PlotsLayoutJobTest : PlotsOverviewSteps() {

    /** The plot list of a trial without a manual layout: picking plot 202 closes it and the overview comes back. */
    @Test
    fun plotListPicksAPlotForTheOverview() {
        openPlotsOverview(plotDesign = "rcbd", plots = PLOTS)
        val list = waitFor { find<RecyclerView>(R.id.plotGrid)?.takeIf { it.childCount == 4 } }
        val titles = (0 until 4).map { list.getChildAt(it).findViewById<TextView>(R.id.plotCellTitle)!!.text.toString() }
        // Column by column, as the model indexes them.
        assertEquals(listOf("101", "201", "102", "202"), titles)
        onScreen { list.getChildAt(3).performClick() }
        waitFor { overview()?.takeIf { find<RecyclerView>(R.id.plotGrid) == null } }
    }
}

/** The grid of a manual-layout trial, in a process of its own (the overview keeps the trial it loaded). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h1920dp")
class PlotsLayoutGridJobTest : PlotsOverviewSteps() {

    /**
     * The grid of a manual-layout trial: the empty cell (row 2, column 2) offers Add; the cell editor takes a name, a
     * variety and a repetition; Save stores a draft plot with those values and the site, and the grid shows it.
     */
    @Test
    fun emptyCellOfTheGridGetsANewPlot() {
        openPlotsOverview(plotDesign = "manual", plots = PLOTS.take(3))
        val grid = waitFor { find<RecyclerView>(R.id.plotGrid)?.takeIf { it.childCount == 4 } }
        onScreen { grid.getChildAt(3).performClick() }
        val cellMenu = ShadowPopupMenu.getLatestPopupMenu()
        assertTrue(cellMenu.menu.findItem(R.id.plotAddMenuAction).isEnabled)
        onScreen { cellMenu.menu.performIdentifierAction(R.id.plotAddMenuAction, 0) }
        val spinners = waitFor { all(SelectionOptionSpinner::class.java).takeIf { it.size == 2 } }
        // Option 1 is the first value after the placeholder: Hybrid A-12, Rep 1.
        onScreen { spinners.forEachIndexed { row, spinner -> spinner.listener.onSelectionChanged(row, 1) } }
        onScreen { find<EditText>(R.id.mainFilterInput)!!.setText("203") } // the new plot's name, required
        onScreen { find<View>(R.id.mainActionButton)!!.performClick() }
        // Back on the grid, which shows the new plot.
        waitFor { find<RecyclerView>(R.id.plotGrid)?.takeIf { texts().contains("203") } }

        val plots = KoinJavaComponent.get<AnalyticsDao>(AnalyticsDao::class.java)
            .listAnalyticsById(SyncedTrial.TRIAL, 0, mapOf(0 to 1, 1 to 2, 2 to 3), "d-site-1")
        val created = plots.single { it.name == "203" }
        assertEquals(SyncState.DRAFT, created.state)
        assertEquals(setOf("d-site-1", "d-var-1", "d-rep-1"), created.dimensions.map { it.dimensionId }.toSet())
    }
}

abstract class PlotsOverviewSteps {

    protected lateinit var screen: ActivityScenario<Activity>

    /** Opens the visit's overview, as the site selection does, and from its global menu the plots overview. */
    protected fun openPlotsOverview(plotDesign: String, plots: List<PlotModel>) {
        SyncedTrial.seedSharedStore()
        val trials = KoinJavaComponent.get<ExperimentDao>(ExperimentDao::class.java)
        val trial = trials.getExperiment(SyncedTrial.TRIAL).copy(plotDesign = plotDesign)
        trials.clear()
        trials.replaceAll(listOf(trial))
        // As the trial sync stores them: the dataset dimension metas' orders count from 0 (the plot store's dim_0..),
        // and the repetitions are listed for the dataset, as the varieties are (the plots name both).
        val metas = KoinJavaComponent.get<CounterDao>(CounterDao::class.java)
        val (site, variety, repetition) = metas.getAll().map { it as DatasetDimensionMetaModel }.sortedBy { it.id }
        metas.clear()
        metas.replaceAll(listOf(site.copy(order = 0, internalOrder = 0), variety.copy(order = 1, internalOrder = 1),
            repetition.copy(order = 2, internalOrder = 2, limits = listOf(
            DatasetDimensionMetaLimitModel(5, null, false, "d-rep-1"), DatasetDimensionMetaLimitModel(6, null, false, "d-rep-2")))))
        KoinJavaComponent.get<AnalyticsDao>(AnalyticsDao::class.java).addAll(plots)
        val intent = Intent(ApplicationProvider.getApplicationContext(), OverviewRouterActivity::class.java)
            .putExtra("trial_id", SyncedTrial.TRIAL).putExtra("site_id", "d-site-1").putExtra("visit_id", "v-1")
        screen = ActivityScenario.launch(intent)
        val overview = waitFor { overview()?.takeIf { texts().contains("North field observations") } }
        // The global menu (the edit's Danger action) shows the popup; its "New instance" opens the plots overview.
        onScreen { overview.presenter.openGlobalMenu() }
        val menu = waitFor { ShadowPopupMenu.getLatestPopupMenu() }
        onScreen { menu.menu.performIdentifierAction(R.id.action_new_instance, 0) }
    }

    protected fun overview(): LinearOverviewView? = all(LinearOverviewView::class.java).firstOrNull { it.isShown }

    protected fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }

    protected fun <T : Any> waitFor(find: () -> T?): T {
        val end = System.currentTimeMillis() + AppSteps.TIMEOUT
        while (true) {
            idle()
            find()?.let { return it }
            check(System.currentTimeMillis() < end) { "not shown; the screen holds: " + texts() }
        }
    }

    protected fun <T> onScreen(block: (Activity) -> T): T {
        var result: T? = null
        screen.onActivity { result = block(it) }
        @Suppress("UNCHECKED_CAST") return result as T
    }

    protected fun <T : View> find(id: Int): T? = onScreen { a -> views(a.window.decorView).firstOrNull { it.id == id && it.isShown } as T? }
    protected fun <T> all(type: Class<T>): List<T> = onScreen { a -> views(a.window.decorView).filter { type.isInstance(it) && it.isShown }.map { type.cast(it) } }
    protected fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    protected fun texts() = onScreen { a -> views(a.window.decorView).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() } }

    companion object {
        /** Trial 101's plots at North field in the shared store, as its sync stores them (dims by dataset dimension meta order). */
        val PLOTS = listOf(Triple("p-101", "d-var-1", "d-rep-1"), Triple("p-102", "d-var-2", "d-rep-1"),
            Triple("p-201", "d-var-2", "d-rep-2"), Triple("p-202", "d-var-1", "d-rep-2")).mapIndexed { i, (id, variety, rep) ->
            PlotModel(id, id.removePrefix("p-"), id.removePrefix("p-").toInt(), 1, i % 2 + 1, i / 2 + 1, SyncState.SYNCED,
                false, false, false, "h-$id", null, null,
                listOf(EntryDimensionModel(0, 1, "d-site-1"), EntryDimensionModel(1, 2, variety), EntryDimensionModel(2, 3, rep)),
                SyncedTrial.TRIAL, 201)
        }

        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
