package com.belvania.fieldtrials

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvania.fieldtrials.activities.TrialDetailActivity
import com.belvania.fieldtrials.overview.OverviewSiteSelectionActivity
import app.trial3.AppDatabase2
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import org.koin.core.context.GlobalContext
import com.belvania.fieldtrials.backend.db.models.Dimension
import com.belvania.fieldtrials.backend.db.models.Trial
import com.belvania.fieldtrials.backend.db.models.TrialDocument
import com.google.android.material.tabs.TabLayout
import org.robolectric.shadows.ShadowToast
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvania.fieldtrials.activities.SelectTenantActivity
import com.belvania.fieldtrials.backend.db.models.User
import com.belvania.fieldtrials.mvvm.ui.MainActivity
import com.belvania.fieldtrials.utils.Dao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Issue 6, the main screen: after sign-in (as in LoginJobTest) MainActivity shows the Compose graph of home.AppContent:
 * the trial and visit tabs, search, the overflow menu's send feedback and about screens.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenJobsTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun mainListShowsTrialAndVisitsTab() {
        openMainScreen().use {
            waitForText("Maize hybrid yield 2025")
            compose.onNodeWithText(app.getString(R.string.my_visits)).performClick()
            waitForText(app.getString(R.string.visit_list_no_visits_found))
        }
    }

    @Test
    fun searchWithNoMatchShowsEmptyList() {
        openMainScreen().use {
            waitForText("Maize hybrid yield 2025")
            clickIcon(0)
            compose.onNode(hasSetTextAction()).performTextInput("no such trial")
            waitForText(app.getString(R.string.empty_trial_list))
            assertTrue(compose.onAllNodesWithText("Maize hybrid yield 2025").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun aboutScreenOpensFromMenu() {
        openMainScreen().use {
            openMenuItem(R.string.menu_about)
            waitForText(app.getString(R.string.organization_label))
            waitForText("anna@acme.example")
        }
    }

    /**
     * Send feedback: the send button stays off for a blank message; a message is stored as a draft of the signed-in
     * user, which the next sync sends.
     */
    @Test
    fun sendFeedbackStoresMessageForNextSync() {
        openMainScreen().use { scenario ->
            val user = FieldTrialsApplication.getAccount()
            Dao.user.create(User(user.id, user.email).apply { timestamp = java.util.Date() })
            openMenuItem(R.string.action_send)
            lateinit var text: EditText
            lateinit var send: Button
            compose.waitUntil(TIMEOUT) {
                idle()
                var found = false
                scenario.onActivity { a ->
                    views(a.window.decorView).filterIsInstance<EditText>().firstOrNull()?.let { text = it; found = true }
                    views(a.window.decorView).filterIsInstance<Button>().firstOrNull { it.text == app.getString(R.string.send) }?.let { send = it }
                }
                found
            }
            scenario.onActivity { text.setText("   ") }
            idle()
            assertFalse(send.isEnabled)
            scenario.onActivity { text.setText("The plot labels fade in the sun.") }
            idle()
            assertTrue(send.isEnabled)
            scenario.onActivity { send.performClick() }
            // Send stores the message, closes the screen and starts a sync: wait for the message, not for Compose to go idle.
            compose.waitUntil(TIMEOUT) { shadowOf(Looper.getMainLooper()).idle(); Dao.feedback.countOf() > 0 }
            val stored = Dao.feedback.queryForAll()
            assertEquals(listOf("The plot labels fade in the sun."), stored.map { it.message })
            assertEquals("draft", stored.single().state)
            assertEquals("anna@acme.example", stored.single().userEmail)
        }
    }

    /**
     * Trial detail: a tap on the synced trial of the list opens it (the trial seeded into the shared store the list
     * reads and into the legacy store the detail pages read, which the first sync does not fill yet): the details and
     * observation-group tabs, a document not downloaded yet gives the toast, the menu opens the overview of the trial.
     */
    @Test
    fun trialDetailShowsTabsDocumentToastAndOverview() {
        val main = openMainScreen {
            seedSharedStore()
            Dao.trial.create(Trial("101").apply {
                name = "Maize hybrid yield 2025"; code = "MHY"; state = "active"; stage = 1; plotDesign = "rcbd"
                scheduledPlantingDate = java.util.Date(); crop = Dimension("c-maize")
            })
            Dao.trialDocument.create(TrialDocument().apply {
                id = "doc-1"; trial = Trial("101"); fileName = "protocol.pdf"; userFileName = "Protocol.pdf"; mimeType = "application/pdf"
            })
        }
        val intent = main.use {
            waitForText("Maize hybrid yield 2025")
            compose.onNodeWithText("Maize hybrid yield 2025").performClick()
            Intent(waitForStarted(TrialDetailActivity::class.java)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        assertEquals(101, intent.getIntExtra("trial_id", 0))
        ActivityScenario.launch<TrialDetailActivity>(intent).use { scenario ->
            lateinit var document: View
            lateinit var tabs: TabLayout
            compose.waitUntil(TIMEOUT) {
                idle()
                var found = false
                scenario.onActivity { a -> tabs = views(a.window.decorView).filterIsInstance<TabLayout>().single(); found = tabs.tabCount > 0 }
                found
            }
            // The pager opens on its last page; the details are the first.
            scenario.onActivity { tabs.getTabAt(0)!!.select() }
            compose.waitUntil(TIMEOUT) {
                idle()
                var found = false
                scenario.onActivity { a ->
                    views(a.window.decorView).firstOrNull { it is TextView && it.text == "Protocol.pdf" }?.let { v ->
                        document = generateSequence(v) { it.parent as? View }.first { it.parent is RecyclerView }; found = true
                    }
                }
                found
            }
            scenario.onActivity { a ->
                assertEquals(listOf(R.string.trial_details_title, R.string.trial_observation_groups_title).map(app::getString),
                    (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
                document.performClick()
                assertEquals(app.getString(R.string.error_doc_missing), ShadowToast.getTextOfLatestToast())
                shadowOf(a).clickMenuItem(R.id.overviewIcon)
                val overview = shadowOf(a).nextStartedActivityForResult.intent
                // The trial has two sites: its overview starts with the choice of site.
                assertEquals(OverviewSiteSelectionActivity::class.java.name, overview.component?.className)
                assertEquals(101, overview.getIntExtra("trial_id", 0))
            }
        }
    }

    /** The stub server's trial 101 with its dataset, two sites and two scheduled visits, in the app's shared store. */
    private fun seedSharedStore() {
        val db = GlobalContext.get().get<AppDatabase2>()
        db.dimensionMetaQueries.upsert("Site", "site", false, 1)
        db.trialQueries.insertTrial(101, "Maize hybrid yield 2025", "Yield and vigour of two maize hybrids on two sites.", "MHY",
            60, 75.0, 20.0, 12.0, 4, 4.0, 3.0, "rcbd", "none", LocalDate(2025, 4, 20), "random", false, 20, true,
            "left_right", "top_left", false, true, false, true, true, "active", "1", "ph-101-a", true, null, null, null, null,
            null, 1)
        db.datasetQueries.insertDataset(201, "Plot observations", "PLOT", 1200, 1600, 1, false, true, true, 101)
        db.datasetDimensionMetaQueries.insertEntity(301, 1, 1, "visible", true, true, true, 201, 1)
        for ((id, name) in listOf("d-site-1" to "North field", "d-site-2" to "South field")) {
            db.dimensionQueries.insertDimension(id, name, Instant.parse("2025-01-12T09:00:00Z"), 1)
            db.siteQueries.upsertSite(null, null, null, 1, null, null, id)
        }
        db.scheduledVisitQueries.insertScheduledVisit(701, "Emergence", "EMERG", 1, 14, null, 1, 1, false, null, 101)
        db.scheduledVisitQueries.insertScheduledVisit(702, "Harvest", "HARV", 2, 140, null, 1, null, true, null, 101)
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun idle() { shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle() }

    private fun waitForText(text: String) {
        compose.waitUntil(TIMEOUT) { idle(); compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The app bar's icon buttons from the left: search, filters, menu. */
    private fun clickIcon(index: Int) {
        val button = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
                SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config }
        val id = compose.onAllNodes(button, useUnmergedTree = true).fetchSemanticsNodes()
            .sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))[index].id
        compose.onNode(SemanticsMatcher("node $id") { it.id == id }, useUnmergedTree = true).performClick()
        idle()
    }

    private fun openMenuItem(item: Int) {
        waitForText("Maize hybrid yield 2025")
        clickIcon(2)
        compose.onNode(hasText(app.getString(item))).performClick()
        idle()
    }

    /** Signs in, passes the tenant selection and opens the main screen it starts. */
    private fun openMainScreen(seed: () -> Unit = {}): ActivityScenario<Activity> {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val tenant = ActivityScenario.launch<Activity>(launch).use {
            compose.waitForIdle()
            compose.onAllNodes(hasSetTextAction()).get(0).performTextInput("anna@acme.example")
            compose.onAllNodes(hasSetTextAction()).get(1).performTextInput("anna-pass-1")
            compose.onNodeWithText(app.getString(R.string.login_sign_in_with_email)).performScrollTo().performClick()
            compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText("Acme Seeds").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Acme Seeds").performClick()
            waitForStarted(SelectTenantActivity::class.java)
        }
        val main = ActivityScenario.launch<Activity>(Intent(tenant).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).use {
            waitForStarted(MainActivity::class.java)
        }
        seed()
        return ActivityScenario.launch<Activity>(Intent(main).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).also { idle() }
    }

    private val started = mutableListOf<Intent>()

    private fun startedActivities(): List<Intent> {
        while (true) started += shadowOf(app).nextStartedActivity ?: break
        return started
    }

    private fun waitForStarted(type: Class<out Activity>): Intent {
        val name = type.name
        compose.waitUntil(TIMEOUT) { shadowOf(Looper.getMainLooper()).idle(); startedActivities().any { it.component?.className == name } }
        return started.first { it.component?.className == name }
    }

    companion object {
        private const val TIMEOUT = 15_000L
        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
