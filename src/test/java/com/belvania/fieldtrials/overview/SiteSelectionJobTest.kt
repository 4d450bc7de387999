package com.belvania.fieldtrials.overview

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.widget.CompoundButton
import android.widget.EditText
import app.inappmessaging.storage.StorageDao
import app.inappmessaging.storage.StoreDao
import app.inappmessaging.storage.CounterDao
import app.models.DatasetDimensionMetaModel
import app.models.EntryDimensionModel
import app.models.FactModel
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import androidx.lifecycle.Lifecycle
import com.belvania.fieldtrials.AppSteps
import com.belvania.fieldtrials.R
import app.models.SyncState
import app.models.VisitModel
import org.koin.java.KoinJavaComponent
import org.robolectric.shadows.ShadowDialog
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.activities.SiteSelectionActivity
import com.belvania.fieldtrials.router.ScreenRouter
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Site and visit selection: the overview of a multi-site trial opened without a site
 * (ScreenRouter.openOverview) goes through OverviewSiteSelectionActivity, which lists the trial's sites with their
 * visits.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h1920dp")
class SiteSelectionJobTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun `the overview of a multi-site trial without a site lists the trial's sites and visits`() {
        SyncedTrial.seedSharedStore()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ScreenRouter.openOverview(host, SyncedTrial.TRIAL, null)
        val next = shadowOf(host).nextStartedActivity
        assertEquals(OverviewSiteSelectionActivity::class.java.name, next.component?.className)

        ActivityScenario.launch<Activity>(next).use {
            waitFor("Emergence")
            waitFor("North field")
            list().performScrollToNode(hasText("South field"))
        }
    }

    /** Opened for a dataset that forces a site choice (TrialDatasetListFragment): no trial id is passed. */
    @Test
    fun `a dataset's site selection, opened without a trial id, lists the sites of the dataset's trial`() {
        SyncedTrial.seedSharedStore()
        val intent = Intent(ApplicationProvider.getApplicationContext(), SiteSelectionActivity::class.java)
            .putExtra("dataset_id", 201).putExtra("dataset_name", "Plot observations")
        ActivityScenario.launch<Activity>(intent).use { waitFor("North field") }
    }

    /**
     * The visit menu of the site selection: duplicate a visit (a second Emergence on North field), mark it
     * completed and not completed, delete it after the confirmation; each change lands in the visit store.
     */
    @Test
    fun `the visit menu duplicates, completes and deletes a visit`() {
        SyncedTrial.seedSharedStore()
        // An observation of the visit, which its delete flags deleted too.
        val created = Clock.System.now()
        KoinJavaComponent.get<StorageDao>(StorageDao::class.java).saveRecord(FactModel(FACT, created, created, null, null, null,
            null, null, null, emptyList(), SyncState.SYNCED, false, false, false, FACT, listOf(EntryDimensionModel(1, 1, "d-site-1")),
            emptyList(), "d-site-1", "v-1", null, 201))
        val visits = KoinJavaComponent.get<StoreDao>(StoreDao::class.java)
        assertEquals(1, visits.listAllEntries().size)
        val intent = Intent(ApplicationProvider.getApplicationContext(), OverviewSiteSelectionActivity::class.java)
            .putExtra("trial_id", SyncedTrial.TRIAL)
        ActivityScenario.launch<Activity>(intent).use {
            waitFor("Emergence")
            fun trialVisits() = visits.listByKeysSorted(listOf(SyncedTrial.TRIAL)).map { it as VisitModel }
            fun visit() = trialVisits().single { it.id == "v-1" }
            menu(0, "Mark complete")
            waitUntil { visit().isCompleted && visit().state == SyncState.DRAFT }
            menu(0, "Mark incomplete")
            waitUntil { !visit().isCompleted }

            menu(1, "Duplicate")
            waitUntil { visits.listAllEntries().size == 2 }
            waitUntil { compose.onAllNodesWithText("Harvest").fetchSemanticsNodes().size == 3 }

            menu(0, "Delete")
            val confirm = ShadowDialog.getLatestDialog() as android.app.AlertDialog
            confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil { trialVisits().none { it.id == "v-1" } }
            assertEquals(listOf("1"), SyncedTrial.texts("SELECT isDeleted FROM Fact WHERE id = ?", FACT))
        }
    }

    /**
     * The list reloads while a visit's delete confirmation is open (the screen comes back to the front after a
     * colleague's North field visit was stored, listed above): the confirmed delete removes the visit it was asked for.
     */
    @Test
    fun `a delete confirmed after a reload removes the visit it was asked for`() {
        val visits = KoinJavaComponent.get<StoreDao>(StoreDao::class.java)
        fun visit(id: String, scheduledVisit: Int, site: String) = VisitModel(id, LocalDate(2025, 5, 4), Clock.System.now(),
            Clock.System.now(), SyncState.SYNCED, false, false, id, scheduledVisit, site)
        openSiteSelection { visits.addAll(listOf(visit("v-2", 702, "d-site-2"))) }.use { screen ->
            waitUntil { compose.onAllNodesWithText("Harvest").fetchSemanticsNodes().size == 2 }
            menu(4, "Delete") // South field's Harvest, v-2
            visits.addAll(listOf(visit("v-3", 701, "d-site-1")))
            screen.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            waitUntil { emergences() == 3 }
            (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil { visits.listByKeysSorted(listOf(SyncedTrial.TRIAL)).none { (it as VisitModel).id == "v-2" } }
        }
    }

    /**
     * The search narrows the list (a search for "south" keeps South field's visits); the site's map icon asks a
     * maps app for directions to the site.
     */
    @Test
    fun `search and directions to a site`() {
        openSiteSelection().use { screen ->
            waitUntil { emergences() == 2 }
            screen.onActivity { it.findViewById<EditText>(R.id.searchSite)!!.setText("south") }
            waitUntil { emergences() == 1 }
            screen.onActivity { it.findViewById<EditText>(R.id.searchSite)!!.setText("") }
            waitUntil { emergences() == 2 }

            compose.onAllNodesWithContentDescription("Map Icon")[0].performClick()
            shadowOf(Looper.getMainLooper()).idle()
            var directions: Intent? = null
            screen.onActivity { directions = shadowOf(it).nextStartedActivity }
            assertEquals(Intent.ACTION_VIEW, directions!!.action)
            assertEquals("http://maps.google.com/maps?daddr=52.0907,5.1214", directions!!.dataString)
        }
    }

    /** On a short screen scrolled past a site's own header, the header pinned over the list stands for that site. */
    @Test
    @Config(qualifiers = "w1080dp-h480dp")
    fun `the pinned header of a scrolled list asks for directions to its site`() {
        openSiteSelection().use { screen ->
            waitUntil { emergences() > 0 }
            list().performScrollToIndex(1)
            compose.onAllNodesWithContentDescription("Map Icon")[0].performClick()
            shadowOf(Looper.getMainLooper()).idle()
            var directions: Intent? = null
            screen.onActivity { directions = shadowOf(it).nextStartedActivity }
            assertEquals("http://maps.google.com/maps?daddr=52.0907,5.1214", directions?.dataString)
        }
    }

    /**
     * Hide done: a visit marked completed (its row reloads after the change) leaves the list while the switch is on,
     * and comes back when it is off.
     */
    @Test
    fun `hide done leaves out a completed visit`() {
        openSiteSelection().use { screen ->
            waitUntil { emergences() == 2 }
            menu(0, "Mark complete")
            screen.onActivity { it.findViewById<CompoundButton>(R.id.excludeDone)!!.isChecked = true }
            waitUntil { emergences() == 1 }
            screen.onActivity { it.findViewById<CompoundButton>(R.id.excludeDone)!!.isChecked = false }
            waitUntil { emergences() == 2 }
        }
    }

    /**
     * A trial whose dataset is not site-based (its site dimension neither required nor used for the plots): the
     * site's row of the visit is its recorded visit, which the menu marks completed.
     */
    @Test
    fun `a recorded visit of a dataset without sites is listed and marked complete`() {
        val metas = KoinJavaComponent.get<CounterDao>(CounterDao::class.java)
        openSiteSelection {
            val synced = metas.getAll().map { it as DatasetDimensionMetaModel }
            metas.clear()
            metas.replaceAll(synced.map { if (it.id == 301) it.copy(isRequired = false) else it })
        }.use {
            waitUntil { emergences() == 2 }
            menu(0, "Mark complete")
            val visits = KoinJavaComponent.get<StoreDao>(StoreDao::class.java)
            waitUntil { visits.listByKeysSorted(listOf(SyncedTrial.TRIAL)).map { it as VisitModel }.single { it.id == "v-1" }.isCompleted }
        }
    }

    /** The site selection of the synced trial, as the overview of a multi-site trial opens it. */
    private fun openSiteSelection(seed: () -> Unit = {}): ActivityScenario<Activity> {
        SyncedTrial.seedSharedStore()
        seed()
        return ActivityScenario.launch(Intent(ApplicationProvider.getApplicationContext(), OverviewSiteSelectionActivity::class.java)
            .putExtra("trial_id", SyncedTrial.TRIAL))
    }

    private fun emergences() = compose.onAllNodesWithText("Emergence").fetchSemanticsNodes().size

    private fun menu(row: Int, item: String) {
        compose.onAllNodesWithContentDescription("Options")[row].performClick()
        waitFor(item)
        compose.onNodeWithText(item).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun list(): SemanticsNodeInteraction = compose.onNode(hasScrollToNodeAction())

    private fun waitFor(text: String) = waitUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun waitUntil(condition: () -> Boolean) {
        try {
            compose.waitUntil(TIMEOUT) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); condition() }
        } catch (e: Throwable) {
            throw AssertionError("the screen holds: " + compose.onRoot(useUnmergedTree = true).printToString(), e)
        }
    }

    companion object {
        private const val TIMEOUT = AppSteps.TIMEOUT
        private const val FACT = "5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1f09"
        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
