package com.belvania.fieldtrials

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.media.PreferenceSettings
import com.belvania.fieldtrials.activities.SelectTenantActivity
import com.belvania.fieldtrials.mvvm.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Issue 5, sign-in: from the launcher (LoginActivity, the Compose login screen) the user types e-mail and password,
 * presses "Sign in with email", picks the organization the server lists for that e-mail, and the app moves on to
 * the tenant selection (StartupNavigator.showTenantSelection). A wrong password keeps the login screen and shows
 * the app's sign-in error. The app runs as RobolectricStartApplication (robolectric.properties) against the server
 * stand-in; the sign-in stand-in holds the server's users (stubs/server/data.json).
 */
@RunWith(RobolectricTestRunner::class)
class LoginJobTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun signInMovesOnToTenantSelection() {
        openLauncher().use {
            signIn("anna@acme.example", "anna-pass-1", "Acme Seeds")
            val next = waitForStarted(SelectTenantActivity::class.java)
            assertEquals("acme", next.getStringExtra("selected_tenant"))
            assertTrue(backend.server.requests().any { it.method() == "POST" && it.uri() == "/api/tenants/list_by_email/" &&
                    it.body().contains("anna@acme.example") })
        }
    }

    /**
     * The next step: the tenant selection (given the organization picked at sign-in, anna being in two) loads the
     * user's tenants from the server with the signed-in user's ID token, selects the preselected one and opens the
     * main screen with a first sync, which comes up.
     */
    @Test
    fun tenantSelectionOpensMainScreen() {
        val next = openLauncher().use {
            signIn("anna@acme.example", "anna-pass-1", "Acme Seeds")
            waitForStarted(SelectTenantActivity::class.java)
        }
        ActivityScenario.launch<Activity>(Intent(next).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).use {
            val main = waitForStarted(MainActivity::class.java)
            assertTrue(main.getBooleanExtra("startSync", false))
            assertEquals("acme", PreferenceSettings.getInstance().lastTenantSlug)
            assertTrue(backend.server.requests().any { it.method() == "GET" && it.uri() == "/api/v1/tenants/data_entry/" &&
                    it.header("Authorization") != null })
            ActivityScenario.launch<Activity>(Intent(main).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).use { screen ->
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals(Lifecycle.State.RESUMED, screen.state)
            }
        }
    }

    @Test
    fun wrongPasswordShowsSignInError() {
        openLauncher().use {
            signIn("anna@acme.example", "not-annas-password", "Acme Seeds")
            val error = app.getString(R.string.sign_in_error)
            compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText(error).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(startedActivities().none { it.component?.className == SelectTenantActivity::class.java.name })
        }
    }

    private fun openLauncher(): ActivityScenario<Activity> {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return ActivityScenario.launch<Activity>(launch).also { compose.waitForIdle(); startedActivities() }
    }

    private fun signIn(email: String, password: String, organization: String) {
        compose.onAllNodes(hasSetTextAction()).get(0).performTextInput(email)
        compose.onAllNodes(hasSetTextAction()).get(1).performTextInput(password)
        compose.onNodeWithText(app.getString(R.string.login_sign_in_with_email)).performScrollTo().performClick()
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText(organization).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(organization).performClick()
    }

    private val started = mutableListOf<Intent>()

    /** The activities started so far (Robolectric records them instead of starting them). */
    private fun startedActivities(): List<Intent> {
        while (true) started += shadowOf(app).nextStartedActivity ?: break
        return started
    }

    private fun waitForStarted(type: Class<out Activity>): Intent {
        val name = type.name
        // The test thread is the main thread here: the wait lets the main looper run what the app posted to it (the
        // sign-in's coroutines, Rx results), as a device's main thread would meanwhile.
        compose.waitUntil(TIMEOUT) { shadowOf(Looper.getMainLooper()).idle(); startedActivities().any { it.component?.className == name } }
        return started.first { it.component?.className == name }
    }

    companion object {
        private const val TIMEOUT = 15_000L
        /** The stand-ins, started before the app is created, so its server-URL setting names the stand-in. */
        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
