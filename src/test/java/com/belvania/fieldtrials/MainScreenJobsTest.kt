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
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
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
            idle()
            val stored = Dao.feedback.queryForAll()
            assertEquals(listOf("The plot labels fade in the sun."), stored.map { it.message })
            assertEquals("draft", stored.single().state)
            assertEquals("anna@acme.example", stored.single().userEmail)
        }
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
    private fun openMainScreen(): ActivityScenario<Activity> {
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
