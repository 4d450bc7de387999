package com.belvania.fieldtrials

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import app.media.FileManager
import app.media.PreferenceSettings
import com.belvania.fieldtrials.activities.ChangeServerActivity
import com.belvania.fieldtrials.activities.SelectTenantActivity
import com.belvania.fieldtrials.activities.SettingsActivity
import com.belvania.fieldtrials.mvvm.ui.MainActivity
import com.belvania.fieldtrials.mvvm.ui.login.LoginActivity
import com.belvania.fieldtrials.mvvm.ui.mfa.MfaManagementActivity
import com.belvania.fieldtrials.mvvm.ui.sync.SyncSelectiveActivity
import com.fasterxml.jackson.databind.node.ObjectNode
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import standin.auth.GoogleAccountPicker
import standin.auth.StandInAuthServer
import stubs.server.StubServer

/**
 * The account jobs after sign-in: the migration splash on the next start, the tenant selection's mark on
 * an expired tenant, the settings screen, MFA management and the change-server screen, each reached as the app
 * reaches it, against the server and sign-in stand-ins (StubBackend).
 */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val steps = AppSteps(compose)
    private val app get() = steps.app

    /** Signs in and lets the tenant selection pick the organization chosen at sign-in. */
    private fun signInToTenant(email: String, password: String) {
        val next = steps.openLauncher().use {
            steps.signIn(email, password, "Acme Seeds")
            if (email == TOM) {
                steps.waitForText(app.getString(R.string.mfa_verify_button))
                compose.onAllNodes(hasSetTextAction()).get(0).performTextInput(StandInAuthServer.totpCode(LoginJobTest.TOM_TOTP_SECRET))
                compose.onNodeWithText(app.getString(R.string.mfa_verify_button)).performClick()
            }
            steps.waitForStarted(SelectTenantActivity::class.java)
        }
        steps.open(next).use { steps.waitForStarted(MainActivity::class.java) }
    }

    /**
     * The next start of a signed-in user goes through the migration splash, which runs the legacy-to-shared
     * database migration (no Retry button unless it fails) and returns OK; the launcher then opens the main screen.
     */
    @Test
    fun migrationSplashOpensMainScreen() {
        signInToTenant(ANNA, "anna-pass-1")
        steps.runWorkInAppProcess()
        steps.openLauncher().use { launcher ->
            val splash = steps.waitForStarted(MigrationSplashActivity::class.java)
            ActivityScenario.launchActivityForResult<Activity>(splash).use { scenario ->
                scenario.onActivity { assertEquals(View.GONE, it.requireViewById<View>(R.id.retry_button).visibility) }
                compose.waitUntil(AppSteps.TIMEOUT) { steps.idle(); var done = false; scenario.onActivity { done = it.isFinishing }; done }
                assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            }
            val before = steps.startedActivities().count { it.component?.className == MainActivity::class.java.name }
            launcher.onActivity { shadowOf(it).receiveResult(splash, Activity.RESULT_OK, null) }
            steps.idle()
            assertEquals(before + 1, steps.startedActivities().count { it.component?.className == MainActivity::class.java.name })
        }
    }

    /** Google sign-in through its account picker; anna's Google account is one of the sign-in project itself. */
    private fun signInWithGoogle(): Intent {
        if (StandInAuthServer.user(null, ANNA) == null) {
            StandInAuthServer.addUser(ANNA, null, providers = setOf(StandInAuthServer.GOOGLE), emailVerified = true)
        }
        return steps.openLauncher().use { launcher ->
            compose.onNodeWithText(app.getString(R.string.login_sign_in_with_google)).performScrollTo().performClick()
            compose.waitUntil(AppSteps.TIMEOUT) { steps.idle(); steps.startedActivities().any { it.action == GoogleAccountPicker.ACTION } }
            val picker = steps.startedActivities().last { it.action == GoogleAccountPicker.ACTION }
            launcher.onActivity { shadowOf(it).receiveResult(picker, Activity.RESULT_OK, GoogleAccountPicker.result(picker, ANNA)) }
            steps.waitForStarted(SelectTenantActivity::class.java)
        }
    }

    private fun tenantButtons(scenario: ActivityScenario<Activity>): Map<String, Button> {
        var buttons = emptyMap<String, Button>()
        compose.waitUntil(AppSteps.TIMEOUT) {
            steps.idle()
            scenario.onActivity { a ->
                val list = a.requireViewById<RecyclerView>(R.id.tenant_list)
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
                list.layout(0, 0, 1080, 1920)
                buttons = (0 until list.childCount).map { list.getChildAt(it).requireViewById<Button>(R.id.button_tenant_item) }
                    .associateBy { it.text.toString() }
            }
            buttons.isNotEmpty()
        }
        return buttons
    }

    /**
     * After a Google sign-in (no organization picked) the tenant selection lists the user's tenants from the server,
     * the expired one (Old Farm, expired 2024) marked with the warning icon; picking Acme opens the main screen. The
     * settings of a Google account show the log-out button, not the MFA one.
     */
    @Test
    fun googleSignInListsTenantsMarkingExpired() {
        val selection = signInWithGoogle()
        assertNull(selection.getStringExtra("selected_tenant"))
        steps.open(selection).use { scenario ->
            val buttons = tenantButtons(scenario)
            assertEquals(setOf("Acme Seeds", "Old Farm Research"), buttons.keys)
            assertNull(buttons.getValue("Acme Seeds").compoundDrawablesRelative[2])
            assertNotNull(buttons.getValue("Old Farm Research").compoundDrawablesRelative[2])
            buttons.getValue("Acme Seeds").performClick()
            steps.waitForStarted(MainActivity::class.java)
            assertEquals("acme", PreferenceSettings.getInstance().lastTenantSlug)
        }
        // A Google account's settings offer log out (which changes the tenant), no MFA.
        steps.open(Intent(app, SettingsActivity::class.java)).use { scenario ->
            scenario.onActivity { a ->
                assertEquals(View.VISIBLE, a.requireViewById<View>(R.id.btnForgotPassword).visibility)
                assertEquals(View.GONE, a.requireViewById<View>(R.id.btnRegister).visibility)
            }
        }
    }

    /**
     * The tenant selection while the server lists no tenant for the user (anna taken off both) tells so; once she is
     * back in both, Reload lists them. Back from the selection logs out and returns to the sign-in screen.
     */
    @Test
    fun tenantSelectionReloadsAndBackLogsOut() {
        val selection = signInWithGoogle()
        fun setAnnasTenants(vararg slugs: String) = backend.server.edit { data ->
            val tenants = (data.withArray("users").first { it["email"].asText() == ANNA } as ObjectNode).putArray("tenants")
            slugs.forEach { tenants.add(it) }
        }
        setAnnasTenants()
        try {
            steps.open(selection).use { scenario ->
                val noTenants = app.getString(R.string.has_no_tenants_error_fmt, ANNA)
                compose.waitUntil(AppSteps.TIMEOUT) {
                    steps.idle()
                    var shown = ""
                    scenario.onActivity { shown = it.requireViewById<TextView>(R.id.message_view).text.toString() }
                    shown.startsWith(noTenants)
                }
                setAnnasTenants("acme", "oldfarm")
                scenario.onActivity { it.requireViewById<View>(R.id.reload_button).performClick() }
                assertEquals(setOf("Acme Seeds", "Old Farm Research"), tenantButtons(scenario).keys)
                scenario.onActivity { assertEquals(View.GONE, it.requireViewById<View>(R.id.message_view).visibility) }

                scenario.onActivity { @Suppress("DEPRECATION") it.onBackPressed() }
                steps.waitForStarted(LoginActivity::class.java)
                assertNull(FirebaseAuth.getInstance().currentUser)
                assertNull(PreferenceSettings.getInstance().lastUser)
            }
        } finally {
            setAnnasTenants("acme", "oldfarm")
        }
    }

    /**
     * The tenant selection while the server can't be reached (the server-URL setting names a stand-in that has
     * stopped): the list request fails, the selection says so and Reload is enabled; with the server back, Reload
     * lists the tenants.
     */
    @Test
    fun tenantListFailureShowsErrorAndReloads() {
        val selection = signInWithGoogle()
        val serverUrl = PreferenceSettings.getInstance().serverUrl
        val gone = StubServer.start(0)
        gone.stop()
        PreferenceSettings.getInstance().serverUrl = gone.baseUrl().removeSuffix("/")
        try {
            steps.open(selection).use { scenario ->
                val error = app.getString(R.string.error_fetching_tenant_list_error)
                compose.waitUntil(AppSteps.TIMEOUT) {
                    steps.idle()
                    var shown = ""
                    scenario.onActivity { shown = it.requireViewById<TextView>(R.id.message_view).text.toString() }
                    shown == error
                }
                PreferenceSettings.getInstance().serverUrl = serverUrl
                scenario.onActivity { it.requireViewById<View>(R.id.reload_button).performClick() }
                assertEquals(setOf("Acme Seeds", "Old Farm Research"), tenantButtons(scenario).keys)
            }
        } finally {
            PreferenceSettings.getInstance().serverUrl = serverUrl
        }
    }

    /**
     * Settings of a password account: the server URL is shown, the MFA button instead of the log-out one; the
     * save-to-gallery switch is kept in the settings; the data-deletion button writes the request mail.
     */
    @Test
    fun settingsShowsServerAndButtons() {
        signInToTenant(ANNA, "anna-pass-1")
        steps.open(Intent(app, SettingsActivity::class.java)).use { scenario ->
            scenario.onActivity { a ->
                assertEquals(backend.server.baseUrl().removeSuffix("/"), a.requireViewById<EditText>(R.id.editTextEmail).text.toString())
                assertEquals(View.GONE, a.requireViewById<View>(R.id.btnForgotPassword).visibility)
                assertEquals(View.VISIBLE, a.requireViewById<View>(R.id.btnRegister).visibility)
                val gallery = a.requireViewById<CompoundButton>(R.id.toggleButton)
                gallery.performClick()
                assertEquals(gallery.isChecked, PreferenceSettings.getInstance().isSaveImagesToGallery)
                a.requireViewById<Button>(R.id.btnLogout).performClick()
            }
            // The data-deletion request goes out as an e-mail to support, naming the user's address.
            val mail = steps.startedActivities().last().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("User data deletion request", mail.getStringExtra(Intent.EXTRA_SUBJECT))
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(ANNA))
        }
    }

    /** The key the enrolment shows, as the user types it into the authenticator app. */
    private fun shownKey(): String {
        steps.waitForText(app.getString(R.string.mfa_enter_key_manually))
        val base32 = Regex("[A-Z2-7]{16,}")
        return compose.onAllNodes(SemanticsMatcher("the key") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { base32.matches(it.text) } })
            .fetchSemanticsNodes().single().config[SemanticsProperties.Text].single().text
    }

    private fun verifyCode(code: String) {
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(code)
        compose.onNodeWithText(app.getString(R.string.mfa_verify_and_enable)).performScrollTo().performClick()
    }

    /**
     * MFA management, from the settings of tom (password and TOTP): his factor is listed; removing it (confirmed)
     * leaves none, at the sign-in stand-in too. Adding one again: a wrong code is refused, Try again shows a new key
     * and takes its code; more than five minutes after the sign-in that asks for a recent sign-in, and "Log in again"
     * opens the login screen for tom's e-mail, where his password signs him in again; back to the list, adding one
     * enrols the new TOTP secret.
     */
    @Test
    fun mfaManagementRemovesTotpFactor() {
        signInToTenant(TOM, "tom-pass-1")
        steps.open(Intent(app, SettingsActivity::class.java)).use { scenario ->
            scenario.onActivity { it.requireViewById<Button>(R.id.btnRegister).performClick() }
        }
        steps.open(steps.waitForStarted(MfaManagementActivity::class.java)).use {
            steps.waitForText(app.getString(R.string.mfa_authenticator_app_default))
            compose.onNodeWithContentDescription(app.getString(R.string.mfa_remove_auth_method_content_desc)).performClick()
            compose.onNodeWithText(app.getString(R.string.mfa_remove)).performClick()
            steps.waitForText(app.getString(R.string.mfa_no_auth_methods))
            assertTrue(FirebaseAuth.getInstance().currentUser!!.multiFactor.enrolledFactors.isEmpty())

            // Enrol a new one: the key shown goes into the authenticator, whose code completes the enrolment.
            compose.onAllNodesWithText(app.getString(R.string.mfa_add_auth_method))[0].performClick()
            val wrong = (StandInAuthServer.totpCode(shownKey()).toInt() + 1).mod(1_000_000).toString().padStart(6, '0')
            verifyCode(wrong)
            steps.waitForText(app.getString(R.string.mfa_invalid_code_error))
            compose.onNodeWithText(app.getString(R.string.mfa_try_again)).performClick()
            val key = shownKey()
            StandInAuthServer.clock = { System.currentTimeMillis() + 6 * 60 * 1000L }
            try {
                verifyCode(StandInAuthServer.totpCode(key))
                steps.waitForText(app.getString(R.string.mfa_reauthenticate))
                compose.onNodeWithText(app.getString(R.string.mfa_reauthenticate)).performClick()
                val login = steps.startedActivities().last()
                assertEquals(LoginActivity::class.java.name, login.component?.className)
                assertEquals(TOM, login.getStringExtra("force_login_email"))
                ActivityScenario.launchActivityForResult<Activity>(login).use { scenario ->
                    steps.waitForText(TOM)
                    compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.login_password_hint))).performTextInput("tom-pass-1")
                    compose.onNodeWithText(app.getString(R.string.login_sign_in_with_email)).performScrollTo().performClick()
                    compose.waitUntil(AppSteps.TIMEOUT) { steps.idle(); var done = false; scenario.onActivity { done = it.isFinishing }; done }
                    assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
                }
                compose.onNodeWithContentDescription(app.getString(R.string.back)).performClick()
                compose.onAllNodesWithText(app.getString(R.string.mfa_add_auth_method))[0].performClick()
                verifyCode(StandInAuthServer.totpCode(shownKey()))
                steps.waitForText(app.getString(R.string.mfa_authenticator_app_default))
            } finally {
                StandInAuthServer.clock = { System.currentTimeMillis() }
            }
            assertEquals(1, FirebaseAuth.getInstance().currentUser!!.multiFactor.enrolledFactors.size)
        }
    }

    /**
     * The debug deep link, then three taps on the logo show the change-server button; the change-server screen
     * stores the typed address (a second server stand-in) as the server URL, and the sign-in on the login screen
     * then asks the new server, not the old one, for the user's organizations; the first sync downloads the trial's
     * document (added on the new server) from the new server too.
     */
    @Test
    fun changeServerTakesSignInToNewServer() {
        val other = StubServer.start(0)
        try {
            other.putFile("protocol.pdf", byteArrayOf(37, 80, 68, 70), "application/pdf")
            other.edit { data ->
                (data.withArray("tenants").first { it["slug"].asText() == "acme" }["trials"][0] as ObjectNode)
                    .withArray("trial_documents").addObject().put("id", 901).put("trial_id", 101).put("file_name", "protocol.pdf")
                    .put("user_file_name", "Protocol.pdf").put("mime_type", "application/pdf")
            }
            val tenants = steps.openLauncher(Uri.parse("evrivel://enable-debug")).use {
                val logo = compose.onNodeWithContentDescription(app.getString(R.string.login_image_logo_desc))
                repeat(3) { logo.performClick() }
                compose.onNodeWithText(app.getString(R.string.change_server)).performClick()
                val url = "http://localhost:" + Uri.parse(other.baseUrl()).port
                steps.open(steps.waitForStarted(ChangeServerActivity::class.java)).use { scenario ->
                    scenario.onActivity { a ->
                        a.requireViewById<View>(R.id.change_server_radio_1).performClick()
                        a.requireViewById<EditText>(R.id.change_server_url).setText(url)
                        a.requireViewById<View>(R.id.change_server_save).performClick()
                        assertTrue(a.isFinishing)
                    }
                }
                assertEquals(url, PreferenceSettings.getInstance().serverUrl)
                assertEquals(url, FieldTrialsApplication.getBaseUrl())

                val calls = backend.server.requests().size
                steps.signIn(ANNA, "anna-pass-1", "Acme Seeds")
                val tenants = steps.waitForStarted(SelectTenantActivity::class.java)
                assertTrue(other.requests().any { it.method() == "POST" && it.uri() == "/api/tenants/list_by_email/" })
                assertTrue(backend.server.requests().drop(calls).none { it.uri() == "/api/tenants/list_by_email/" })
                tenants
            }
            val main = steps.open(tenants).use { steps.waitForStarted(MainActivity::class.java) }
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000)
            val sync = steps.open(main).use { steps.waitForStarted(SyncSelectiveActivity::class.java) }
            steps.choose(101)
            val protocol = FileManager.getInstance().documentFile("protocol.pdf")
            steps.open(sync).use { compose.waitUntil(60_000) { steps.idle(); protocol.isFile } }
            assertTrue(other.requests().any { it.uri() == "/api/t/acme/v1/trial_documents/901/download/" })
        } finally {
            other.stop()
        }
    }

    companion object {
        private const val ANNA = "anna@acme.example"
        private const val TOM = "tom@acme.example"

        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
