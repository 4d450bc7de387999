package com.belvania.fieldtrials.notify

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.activities.SelectTenantActivity
import com.belvania.fieldtrials.mvvm.ui.MainActivity
import org.robolectric.Shadows.shadowOf

/**
 * The way in for these tests, as LoginJobTest takes it: anna signs in on the launcher, picks Acme Seeds, and the
 * tenant selection (acme preselected) opens the main screen. [toMainScreen] returns that screen's intent.
 */
class SignIn(private val compose: ComposeTestRule) {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val started = mutableListOf<Intent>()

    fun toMainScreen(): Intent {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val selection = ActivityScenario.launch<Activity>(launch).use {
            compose.waitForIdle()
            compose.onAllNodes(hasSetTextAction()).get(0).performTextInput("anna@acme.example")
            compose.onAllNodes(hasSetTextAction()).get(1).performTextInput("anna-pass-1")
            compose.onNodeWithText(app.getString(R.string.login_sign_in_with_email)).performScrollTo().performClick()
            compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText("Acme Seeds").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Acme Seeds").performClick()
            waitForStarted(SelectTenantActivity::class.java)
        }
        return ActivityScenario.launch<Activity>(Intent(selection).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).use {
            waitForStarted(MainActivity::class.java)
        }
    }

    /** The activities started so far (Robolectric records them instead of starting them). */
    fun startedActivities(): List<Intent> {
        while (true) started += shadowOf(app).nextStartedActivity ?: break
        return started
    }

    fun waitForStarted(type: Class<out Activity>): Intent {
        compose.waitUntil(TIMEOUT) { shadowOf(Looper.getMainLooper()).idle(); startedActivities().any { it.component?.className == type.name } }
        return started.first { it.component?.className == type.name }
    }

    companion object {
        const val TIMEOUT = 15_000L
    }
}
