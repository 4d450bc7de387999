package com.belvania.fieldtrials.notify

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.media.PreferenceSettings
import app.trial3.AppDatabase2
import app.update2.UpdateChecker
import com.belvania.fieldtrials.AppSteps
import com.belvania.fieldtrials.FieldTrialsApplication
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.sync.SyncMinRequiredAppVersion
import com.belvania.fieldtrials.utils.Dao
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import updatedialog.UpdateAvailableDialog
import updatedialog.UpdateRequiredDialog

/**
 * Update gates. The Play in-app update check (UpdateChecker over the Play library's own
 * FakeAppUpdateManager, as no Play Store runs here) reaches the app's update dialog; "ignore" stores the version and
 * the next check for it shows nothing. The server's minimum version (compliance endpoint, checked by the main screen
 * on start): allowed shows nothing, blocked shows the update-required dialog that cannot be closed, a grace period
 * the update-available dialog with the days left.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateGateJobTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun playUpdateDialogChoices() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ActivityScenario.launch<Activity>(launch).use {
            val play = FakeAppUpdateManager(app).apply { setUpdateAvailable(403) }
            // The check the app makes at start, with the callback it passes (FieldTrialsApplication.showUpdateDialog).
            val show = FieldTrialsApplication::class.java.getDeclaredMethod("showUpdateDialog", Int::class.java).apply { isAccessible = true }
            val checker = UpdateChecker(play) { show.invoke(app, it) as Void? }

            checker.checkForUpdates()
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(dialog.isShowing)
            dialog.findViewById<Button>(R.id.cancel_button)!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(dialog.isShowing)
            val store = shadowOf(app).nextStartedActivity
            assertEquals("com.android.vending", store.`package`)

            checker.checkForUpdates()
            shadowOf(Looper.getMainLooper()).idle()
            val again = ShadowAlertDialog.getLatestAlertDialog()
            again.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(403, PreferenceSettings.getInstance().ignoreUpdateVersion)

            ShadowAlertDialog.reset()
            checker.checkForUpdates()
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
        }
    }

    @Test
    fun minimumVersionGate() {
        val main = Intent(AppSteps(compose).toMainScreen()).apply { removeExtra("startSync") }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // acme's minimum is 402: the app (build 402) is allowed.
        updateDialogOnStart(main, "allowed") { dialog -> assertNull(dialog) }

        backend.server.setMinVersion("acme", 500, null)
        updateDialogOnStart(main, "blocked") { dialog ->
            assertTrue(dialog is UpdateRequiredDialog)
            assertFalse(dialog!!.isCancelable)
            dialog.dialog!!.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(dialog.dialog!!.isShowing)
        }

        backend.server.setMinVersion("acme", 500, LocalDate.now().plusDays(5).toString())
        updateDialogOnStart(main, "in_grace_period") { dialog ->
            assertTrue(dialog is UpdateAvailableDialog)
            assertEquals(4, dialog!!.requireArguments().getInt("remainingDays"))
        }
    }

    /**
     * The v1 trial list's minimum-version source (SyncMinRequiredAppVersion, as Koin hands it out): it asks the server
     * for the tenant's minimum Android version, keeps it in the app state and tells its listener on the main thread.
     */
    @Test
    fun minRequiredVersionFromServerIsStored() {
        AppSteps(compose).toMainScreen()
        backend.server.setMinVersion("acme", 500, null)
        val source = KoinJavaComponent.get<SyncMinRequiredAppVersion>(SyncMinRequiredAppVersion::class.java)
        var told = 0
        val listener = object : SyncMinRequiredAppVersion.Listener {
            override fun onMinRequiredAppVersionChanged() { told++ }
        }
        source.setListener(listener)
        source.trigger()
        compose.waitUntil(AppSteps.TIMEOUT) { shadowOf(Looper.getMainLooper()).idle(); told == 2 }
        assertEquals(500, Dao.appState.minRequiredVersion)
    }

    /**
     * Opens the main screen, waits until its start-up check has stored the server's [status] and hands [check] the
     * update dialog the screen then shows, if any.
     */
    private fun updateDialogOnStart(main: Intent, status: String, check: (DialogFragment?) -> Unit) {
        val stored = KoinJavaComponent.get<AppDatabase2>(AppDatabase2::class.java).appVersionStatusQueries
        ActivityScenario.launch<FragmentActivity>(main).use { scenario ->
            compose.waitUntil(AppSteps.TIMEOUT) {
                shadowOf(Looper.getMainLooper()).idle()
                stored.selectStatusByTenant("acme", 402).executeAsOneOrNull()?.status == status
            }
            var dialog: DialogFragment? = null
            compose.waitUntil(AppSteps.TIMEOUT) {
                shadowOf(Looper.getMainLooper()).idle()
                scenario.onActivity { dialog = it.supportFragmentManager.findFragmentByTag("UpdateDialogFragment") as DialogFragment? }
                dialog != null || status == "allowed"
            }
            check(dialog)
        }
    }

    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
