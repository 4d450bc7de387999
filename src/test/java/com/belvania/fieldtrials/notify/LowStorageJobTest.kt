package com.belvania.fieldtrials.notify

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvania.fieldtrials.AppSteps
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.activities.SyncActivity
import com.belvania.fieldtrials.mvvm.ui.sync.SyncSelectiveActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowStatFs

/**
 * Low-storage warning: the main screen the tenant selection opens with a first sync checks the free space
 * before it goes to the sync screen: with 1 GB free it goes on at once, with 100 MB (the app wants more than 256 MB)
 * it warns first and goes on once the warning is closed.
 */
@RunWith(RobolectricTestRunner::class)
class LowStorageJobTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun lowStorageWarningBeforeSync() {
        val steps = AppSteps(compose)
        val main = Intent(steps.toMainScreen()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val storage = Environment.getExternalStorageDirectory()

        // 1 GB free: on to the sync screen at once.
        ShadowStatFs.registerStats(storage, 1_000_000, 262_144, 262_144)
        ShadowAlertDialog.reset()
        ActivityScenario.launch<Activity>(main).use {
            waitForSyncScreen(steps, 1)
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
        }

        // 100 MB free: the warning first, the sync screen once it is closed.
        ShadowStatFs.registerStats(storage, 1_000_000, 25_600, 25_600)
        ActivityScenario.launch<Activity>(main).use {
            shadowOf(Looper.getMainLooper()).idle()
            val warning = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(warning.isShowing)
            assertEquals(app.getString(R.string.storage_alert_message), shadowOf(warning).message.toString())
            assertEquals(1, steps.startedActivities().count { it.component?.className in syncScreens })

            warning.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
            waitForSyncScreen(steps, 2)
        }
    }

    private fun waitForSyncScreen(steps: AppSteps, times: Int) = compose.waitUntil(AppSteps.TIMEOUT) {
        shadowOf(Looper.getMainLooper()).idle()
        steps.startedActivities().count { it.component?.className in syncScreens } == times
    }

    /** The sync screens; acme has selective sync on, which picks the second. */
    private val syncScreens = listOf(SyncActivity::class.java.name, SyncSelectiveActivity::class.java.name)

    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
