package com.belvania.fieldtrials

import android.app.Application
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import app.media.PreferenceSettings
import com.belvania.fieldtrials.activities.SelectTenantActivity
import com.belvania.fieldtrials.mvvm.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import standin.auth.StandInAuthServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Sign-in: from the launcher (LoginActivity, the Compose login screen) the user types e-mail and password,
 * presses "Sign in with email", picks the organization the server lists for that e-mail, and the app moves on to
 * the tenant selection (StartupNavigator.showTenantSelection). A wrong password keeps the login screen and shows
 * the app's sign-in error, an empty field the form's own error; a user with a TOTP factor gets the code step;
 * Microsoft sign-in runs too (the re-login, from the MFA screen: AccountJobsTest). The app runs as RobolectricStartApplication (robolectric.properties) against the server
 * stand-in; the sign-in stand-in holds the server's users (stubs/server/data.json).
 */
@RunWith(RobolectricTestRunner::class)
class LoginJobTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val steps = AppSteps(compose)
    private val app: Application get() = steps.app

    @Test
    fun signInMovesOnToTenantSelection() {
        steps.openLauncher().use {
            steps.signIn("anna@acme.example", "anna-pass-1", "Acme Seeds")
            val next = steps.waitForStarted(SelectTenantActivity::class.java)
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
        val next = steps.openLauncher().use {
            steps.signIn("anna@acme.example", "anna-pass-1", "Acme Seeds")
            steps.waitForStarted(SelectTenantActivity::class.java)
        }
        steps.open(next).use {
            val main = steps.waitForStarted(MainActivity::class.java)
            assertTrue(main.getBooleanExtra("startSync", false))
            assertEquals("acme", PreferenceSettings.getInstance().lastTenantSlug)
            assertTrue(backend.server.requests().any { it.method() == "GET" && it.uri() == "/api/v1/tenants/data_entry/" &&
                    it.header("Authorization") != null })
            steps.open(main).use { screen ->
                assertEquals(Lifecycle.State.RESUMED, screen.state)
            }
        }
    }

    @Test
    fun wrongPasswordShowsSignInError() {
        steps.openLauncher().use {
            steps.signIn("anna@acme.example", "not-annas-password", "Acme Seeds")
            val error = app.getString(R.string.sign_in_error)
            compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText(error).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(steps.startedActivities().none { it.component?.className == SelectTenantActivity::class.java.name })
        }
    }

    /** The form's own check: signing in with an empty e-mail field shows the empty-e-mail error, no server call. */
    @Test
    fun emptyFieldShowsError() {
        steps.openLauncher().use {
            val calls = backend.server.requests().size
            compose.onNodeWithText(app.getString(R.string.login_sign_in_with_email)).performScrollTo().performClick()
            steps.waitForText(app.getString(R.string.empty_email_error))
            assertTrue(backend.server.requests().drop(calls).none { it.uri() == "/api/tenants/list_by_email/" })
        }
    }

    /**
     * The device-integrity gate: with a root app installed the login screen shows its warning (whose Close ends the
     * process) and goes no further.
     */
    @Test
    fun compromisedDeviceIsStopped() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.topjohnwu.magisk" })
        steps.openLauncher().use {
            steps.waitForText(app.getString(R.string.device_compromised_message))
            compose.onNodeWithText(app.getString(R.string.device_compromised_close)).assertExists()
            assertTrue(steps.startedActivities().isEmpty())
        }
    }

    /** Forgot password, with the e-mail typed: the dialog sends the reset mail (the sign-in stand-in records it). */
    @Test
    fun forgotPasswordSendsResetMail() {
        steps.openLauncher().use {
            compose.onAllNodes(hasSetTextAction()).get(0).performTextInput("anna@acme.example")
            compose.onNodeWithText(app.getString(R.string.login_forgot_password)).performScrollTo().performClick()
            compose.onNodeWithText(app.getString(R.string.login_forgot_password_submit)).performClick()
            steps.waitForText(app.getString(R.string.login_forgot_password_success))
            assertEquals(listOf("anna@acme.example"), StandInAuthServer.passwordResetMails().map { it.email })
        }
    }

    /**
     * A user with a TOTP factor (tom) gets the code-entry step after his password; the code of his authenticator
     * (the stand-in computes it from his secret) finishes the sign-in, which moves on to the tenant selection.
     */
    @Test
    fun totpUserEntersCodeStep() {
        steps.openLauncher().use {
            steps.signIn("tom@acme.example", "tom-pass-1", "Acme Seeds")
            steps.waitForText(app.getString(R.string.mfa_enter_code_from_app))
            assertTrue(steps.startedActivities().isEmpty())
            compose.onAllNodes(hasSetTextAction()).get(0).performTextInput(StandInAuthServer.totpCode(TOM_TOTP_SECRET))
            compose.onNodeWithText(app.getString(R.string.mfa_verify_button)).performScrollTo().performClick()
            val next = steps.waitForStarted(SelectTenantActivity::class.java)
            assertEquals("acme", next.getStringExtra("selected_tenant"))
        }
    }

    /**
     * Microsoft sign-in through its stand-in page, where tom picks his Microsoft account: on to the tenant selection,
     * which picks his only tenant and opens the main screen.
     */
    @Test
    fun microsoftSignInMovesOnToTenantSelection() {
        StandInAuthServer.addUser("tom@acme.example", null, providers = setOf(StandInAuthServer.MICROSOFT), emailVerified = true)
        StandInAuthServer.chooseProviderAccount(StandInAuthServer.MICROSOFT, "tom@acme.example")
        val selection = steps.openLauncher().use {
            compose.onNodeWithText(app.getString(R.string.login_sign_in_with_microsoft)).performScrollTo().performClick()
            steps.waitForStarted(SelectTenantActivity::class.java)
        }
        assertNull(selection.getStringExtra("selected_tenant"))
        steps.open(selection).use { steps.waitForStarted(MainActivity::class.java) }
        assertEquals("acme", PreferenceSettings.getInstance().lastTenantSlug)
    }

    companion object {
        /** tom's authenticator secret in stubs/server/data.json. */
        const val TOM_TOTP_SECRET = "JBSWY3DPEHPK3PXP"
        private const val TIMEOUT = AppSteps.TIMEOUT
        /** The stand-ins, started before the app is created, so its server-URL setting names the stand-in. */
        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
