/*
 * Drives the app under Robolectric from sign-in to the settings screen and checks what each of its
 * two confirmations leaves behind. Each test signs in, reaches the main screen and writes one row
 * into each of three tables with putRows. confirmInSettings then taps a settings button, accepts
 * its dialog and waits for the screen the app starts. filledTables and the stored preferences show
 * what was kept. The class rule's stub backend serves every test of the class.
 */
package com.belvania.fieldtrials

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.recyclerview.widget.RecyclerView
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.media.PreferenceSettings
import app.trial3.AppDatabase2
import com.belvania.fieldtrials.activities.SelectTenantActivity
import com.belvania.fieldtrials.activities.SettingsActivity
import com.belvania.fieldtrials.mvvm.ui.MainActivity
import com.belvania.fieldtrials.mvvm.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.auth.GoogleAccountPicker
import standin.auth.StandInAuthServer

/**
 * The settings screen's two ways out, as wired: "Delete account" logs out (AuthManager.logOut) and empties
 * the shared store; "Log out" (shown to Google/Microsoft accounts) changes the tenant (AuthManager.changeTenant),
 * which keeps the unit table and the signed-in user's row.
 */
@RunWith(RobolectricTestRunner::class)
class LogOutJobTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val steps = AppSteps(compose)
    private val app get() = steps.app

    /** A row in a table each clear keeps or empties on its own terms: Unit, User (sign-in wrote it), the rest. */
    private fun putRows() = get<AppDatabase2>(AppDatabase2::class.java).run {
        // Unit row; changeTenant keeps this table, logOut empties it.
        unitQueries.upsert("kg", "kilogram", "mass", 1.0, 0.0, false, 1, 1)
        // A row in a table that both clears empty.
        cropVarietyQueries.insertCropVariety("v1", "c1")
        // Refers to the unit "kg" above. After changeTenant this table ends up empty while Unit
        // keeps its row.
        derivedTraitUnitQueries.insert(1, "kg")
    }

    /** The tables of the shared store that hold rows, with their counts. */
    private fun filledTables(): Map<String, Long> {
        // Queries go through the raw driver, so every table is seen, not only those with generated
        // queries.
        val driver = get<SqlDriver>(SqlDriver::class.java)
        // Lists table names from sqlite_master, leaving out SQLite's own tables and Android's
        // android_metadata, so only the app's tables are counted.
        val tables = driver.executeQuery(null, "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' AND name != 'android_metadata'",
            { c -> QueryResult.Value(buildList { while (c.next().value) add(c.getString(0)!!) }) }, 0).value
        // Table names are quoted with backticks. Tables with a zero count are dropped, so an
        // emptied store gives an empty map and a tenant change gives {Unit=1, User=1}.
        return tables.associateWith { table -> driver.executeQuery(null, "SELECT count(*) FROM `$table`", { c -> c.next(); QueryResult.Value(c.getLong(0)!!) }, 0).value }
            .filterValues { it > 0 }
    }

    /** Opens settings, taps the button, confirms its dialog and waits for the screen the app opens then. */
    private fun confirmInSettings(button: Int, next: Class<out Activity>) {
        // Settings is opened straight from its intent, not through the main screen's menu.
        steps.open(Intent(app, SettingsActivity::class.java)).use { scenario ->
            scenario.onActivity { it.requireViewById<Button>(button).performClick() }
            // The confirmation is the last dialog Robolectric recorded; its positive button
            // confirms.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Waiting inside use keeps the settings scenario open while the app reacts.
            steps.waitForStarted(next)
        }
    }

    @Test
    fun deleteAccountLogsOutAndEmptiesTheStore() {
        val selection = steps.openLauncher().use {
            steps.signIn(ANNA, "anna-pass-1", "Acme Seeds")
            steps.waitForStarted(SelectTenantActivity::class.java)
        }
        steps.open(selection).use { steps.waitForStarted(MainActivity::class.java) }
        putRows()

        // By the wiring in the class comment, this id is the delete-account button; it leads back
        // to the login screen.
        confirmInSettings(R.id.btnLogin, LoginActivity::class.java)
        assertEquals(emptyMap<String, Long>(), filledTables())
        assertNull(PreferenceSettings.getInstance().lastUser)
    }

    @Test
    fun logOutButtonChangesTenantKeepingUnits() {
        if (StandInAuthServer.user(null, ANNA) == null) {
            StandInAuthServer.addUser(ANNA, null, providers = setOf(StandInAuthServer.GOOGLE), emailVerified = true)
        }
        val selection = steps.openLauncher().use { launcher ->
            compose.onNodeWithText(app.getString(R.string.login_sign_in_with_google)).performScrollTo().performClick()
            compose.waitUntil(AppSteps.TIMEOUT) { steps.idle(); steps.startedActivities().any { it.action == GoogleAccountPicker.ACTION } }
            val picker = steps.startedActivities().last { it.action == GoogleAccountPicker.ACTION }
            // Hands the picker's result for anna back to the launcher, as if she had chosen her
            // account.
            launcher.onActivity { shadowOf(it).receiveResult(picker, Activity.RESULT_OK, GoogleAccountPicker.result(picker, ANNA)) }
            steps.waitForStarted(SelectTenantActivity::class.java)
        }
        steps.open(selection).use { scenario ->
            compose.waitUntil(AppSteps.TIMEOUT) {
                steps.idle()
                var acme: View? = null
                scenario.onActivity { a ->
                    val list = a.requireViewById<RecyclerView>(R.id.tenant_list)
                    // The list gets no layout pass on its own here; measuring and laying it out at
                    // 1080x1920 creates its item views.
                    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
                    list.layout(0, 0, 1080, 1920)
                    acme = (0 until list.childCount).map { list.getChildAt(it).requireViewById<TextView>(R.id.button_tenant_item) }.find { it.text == "Acme Seeds" }
                }
                // performClick returns a Boolean, so the wait ends once the Acme Seeds row exists
                // and has been tapped.
                acme?.performClick() != null
            }
            steps.waitForStarted(MainActivity::class.java)
        }
        putRows()

        // By the class comment's wiring, this id is the Log out button; it returns to the tenant
        // selection.
        confirmInSettings(R.id.btnForgotPassword, SelectTenantActivity::class.java)
        assertEquals(mapOf("Unit" to 1L, "User" to 1L), filledTables())
        assertEquals(ANNA, PreferenceSettings.getInstance().lastUser.email)
        // The user is kept, but the tenant is forgotten.
        assertNull(PreferenceSettings.getInstance().lastTenantSlug)
    }

    companion object {
        private const val ANNA = "anna@acme.example"

        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
