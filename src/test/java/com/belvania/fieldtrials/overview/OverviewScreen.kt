package com.belvania.fieldtrials.overview

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.models.TrialModel
import com.belvania.fieldtrials.AppSteps
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.router.OverviewRouterActivity
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** The overview of visit v-1 on North field (trial 101 as synced, SyncedTrial), opened as the site selection opens it. */
class OverviewScreen(intent: Intent) : AutoCloseable {
    val scenario: ActivityScenario<Activity> = ActivityScenario.launch(intent)

    init {
        waitUntil { cells("Plant height").isNotEmpty() }
    }

    constructor(trial: (TrialModel) -> TrialModel = { it }, seed: () -> Unit = {}) : this(seeded(trial, seed))

    companion object {
        /**
         * Seeds the shared store with the trial and its plots and names the visit's overview (OverviewRouterActivity with
         * the trial, site and visit). Values are entered without a GPS fix: the trial warns on accuracy only when [trial] says so.
         */
        private fun seeded(trial: (TrialModel) -> TrialModel, seed: () -> Unit): Intent {
            SyncedTrial.seedSharedStore { trial(it.copy(warnLocationAccuracy = false)) }
            SyncedTrial.seedPlots()
            seed()
            return intent("v-1")
        }

        fun intent(visit: String): Intent = Intent(ApplicationProvider.getApplicationContext(), OverviewRouterActivity::class.java)
            .putExtra("trial_id", SyncedTrial.TRIAL).putExtra("site_id", "d-site-1").putExtra("visit_id", visit)

        /** Back on the main screen after a sync, My visits → the Emergence visit: the overview it opens. */
        fun fromMyVisits(steps: AppSteps, compose: ComposeTestRule): Intent = steps.open(steps.mainScreen).use {
            val before = steps.startedActivities().size
            compose.onNodeWithText(steps.app.getString(R.string.my_visits)).performClick()
            steps.waitForText("Emergence")
            compose.onNodeWithText("Emergence").performClick()
            val overview = { steps.startedActivities().drop(before).lastOrNull { it.component?.className == OverviewRouterActivity::class.java.name } }
            compose.waitUntil(AppSteps.TIMEOUT) { steps.idle(); overview() != null }
            overview()!!
        }
    }

    /** Lets the main thread run what the app posted, with the clock moving so that views get laid out. */
    fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }

    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + AppSteps.TIMEOUT
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "not shown; the screen holds:\n" + dump() }
            idle()
        }
    }

    fun <T> onScreen(block: (Activity) -> T): T {
        var result: T? = null
        scenario.onActivity { result = block(it) }
        @Suppress("UNCHECKED_CAST") return result as T
    }

    fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    fun all(): List<View> = onScreen { a -> views(a.window.decorView) }
    fun texts() = all().filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }
    fun <T : View> byId(id: Int): T = all().first { it.id == id && it.isShown }.let { @Suppress("UNCHECKED_CAST") (it as T) }

    /** The value cells of the list (one a plot and trait), in plot order, whose key names the trait. */
    fun cells(trait: String): List<View> = all().filter { it.id == R.id.valueContainer && it.isShown &&
        (it.findViewById<TextView>(R.id.trialName)?.text?.contains(trait) == true) }

    fun value(cell: View) = cell.findViewById<TextView>(R.id.valueLabel)!!.text.toString()

    fun tap(v: View) { onScreen { v.performClick() }; idle() }

    /** Types a value into the cell's editor and confirms it (the editor's submit button). */
    fun enter(cell: View, text: String) { tap(cell); type(text); tap(byId(R.id.button_action)) }

    /** The text editor of the open value: types the text as a user does. */
    fun type(text: String) { onScreen { byId<TextView>(R.id.edit_text).text = text }; idle() }

    fun dialog() = ShadowDialog.getLatestDialog() as android.app.AlertDialog?

    /** Picks an item of the header menu (its button beside the header's label) of the first header named so. */
    fun headerMenu(header: String, item: Int) {
        val row = all().first { it.id == R.id.container && it.isShown &&
            ((it.parent as View).findViewById<TextView>(R.id.trialName)?.text?.startsWith(header) == true) }.parent as View
        tap(row.findViewById<View>(R.id.check)!!)
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        onScreen { shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item)) }
        idle()
    }

    fun dump() = all().joinToString("\n") { v ->
        v.javaClass.simpleName + "#" + (if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else "") +
            ((v as? TextView)?.let { " '" + it.text + "'" } ?: "") + if (v.isShown) "" else " (hidden)" }

    override fun close() = scenario.close()
}
