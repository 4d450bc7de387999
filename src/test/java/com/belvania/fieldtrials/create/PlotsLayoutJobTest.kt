package com.belvania.fieldtrials.create

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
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
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.overview.SyncedTrial
import com.belvania.fieldtrials.router.OverviewRouterActivity
import com.belvania.fieldtrials.utils.Dao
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
 * Issue 9, the plots layout: the overview of a site's visit opens it from its global menu ("New instance",
 * ObservationPresenter.openPlotsOverview) over the site's plots in the shared store. A trial with a manual
 * (split-grid) layout gets the grid (PlotsLayoutPresenter), where an empty cell's "Add" creates a plot through the
 * cell editor; any other trial gets the plot list (PlotSelectPresenter). A picked plot goes back to the overview.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h1920dp")
class PlotsLayoutJobTest {

    private lateinit var screen: ActivityScenario<Activity>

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

    /** Opens the visit's overview, as the site selection does, and from its global menu the plots overview. */
    private fun openPlotsOverview(plotDesign: String, plots: List<PlotModel>) {
        SyncedTrial.seedSharedStore()
        SyncedTrial.seedV1Store()
        val trials = KoinJavaComponent.get<ExperimentDao>(ExperimentDao::class.java)
        val trial = trials.getExperiment(SyncedTrial.TRIAL).copy(plotDesign = plotDesign)
        trials.clear()
        trials.replaceAll(listOf(trial))
        Dao.trial.updateBuilder().apply { updateColumnValue("plotDesign", plotDesign); where().idEq("${SyncedTrial.TRIAL}") }.update()
        // As the trial sync stores them: the dataset dimension metas' orders count from 0 (the plot store's dim_0..),
        // and the repetitions are listed for the dataset, as the varieties are (the plots name both).
        val metas = KoinJavaComponent.get<CounterDao>(CounterDao::class.java)
        val (site, variety, repetition) = metas.getAll().map { it as DatasetDimensionMetaModel }.sortedBy { it.id }
        metas.clear()
        metas.replaceAll(listOf(site.copy(order = 0), variety.copy(order = 1), repetition.copy(order = 2, limits = listOf(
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

    private fun overview(): LinearOverviewView? = all(LinearOverviewView::class.java).firstOrNull { it.isShown }

    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }

    private fun <T : Any> waitFor(find: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            idle()
            find()?.let { return it }
            check(System.currentTimeMillis() < end) { "not shown; the screen holds: " + texts() }
        }
    }

    private fun <T> onScreen(block: (Activity) -> T): T {
        var result: T? = null
        screen.onActivity { result = block(it) }
        @Suppress("UNCHECKED_CAST") return result as T
    }

    private fun <T : View> find(id: Int): T? = onScreen { a -> views(a.window.decorView).firstOrNull { it.id == id && it.isShown } as T? }
    private fun <T> all(type: Class<T>): List<T> = onScreen { a -> views(a.window.decorView).filter { type.isInstance(it) && it.isShown }.map { type.cast(it) } }
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun texts() = onScreen { a -> views(a.window.decorView).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() } }

    companion object {
        /** Trial 101's plots at North field in the shared store, as its sync stores them (dims by dataset dimension meta order). */
        private val PLOTS = listOf(Triple("p-101", "d-var-1", "d-rep-1"), Triple("p-102", "d-var-2", "d-rep-1"),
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
