package com.belvania.fieldtrials

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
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
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.greedy.GreedyScheduler
import com.belvania.fieldtrials.activities.SelectTenantActivity
import com.belvania.fieldtrials.mvvm.ui.MainActivity
import com.belvania.fieldtrials.activities.SyncActivity
import com.belvania.fieldtrials.sync.services.SyncService
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import android.os.Environment
import app.sync.SelectiveSyncViewModel
import com.belvania.fieldtrials.mvvm.ui.sync.SyncSelectiveActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * What the user does in the job tests: open the launcher, sign in on its Compose
 * screen, open the activity the app started. Robolectric records started activities instead of starting them.
 */
class AppSteps(private val compose: ComposeTestRule) {

    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun openLauncher(data: Uri? = null): ActivityScenario<Activity> {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (data != null) launch.setData(data)
        return ActivityScenario.launch<Activity>(launch).also { compose.waitForIdle(); startedActivities() }
    }

    fun signIn(email: String, password: String, organization: String) {
        compose.onAllNodes(hasSetTextAction()).get(0).performTextInput(email)
        compose.onAllNodes(hasSetTextAction()).get(1).performTextInput(password)
        compose.onNodeWithText(app.getString(R.string.login_sign_in_with_email)).performScrollTo().performClick()
        waitForText(organization)
        compose.onNodeWithText(organization).performClick()
    }

    /** anna signs in, picks Acme Seeds, and the tenant selection (acme preselected) opens the main screen: its intent. */
    fun toMainScreen(): Intent {
        val selection = openLauncher().use {
            signIn("anna@acme.example", "anna-pass-1", "Acme Seeds")
            waitForStarted(SelectTenantActivity::class.java)
        }
        return open(selection).use { waitForStarted(MainActivity::class.java) }
    }

    fun waitForText(text: String) =
        compose.waitUntil(TIMEOUT) { idle(); compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Opens an activity the app started, as Android would. */
    fun open(intent: Intent): ActivityScenario<Activity> =
        ActivityScenario.launch<Activity>(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).also { idle() }

    private val started = mutableListOf<Intent>()

    /** The activities started so far. */
    fun startedActivities(): List<Intent> {
        while (true) started += shadowOf(app).nextStartedActivity ?: break
        return started
    }

    fun waitForStarted(type: Class<out Activity>): Intent {
        val name = type.name
        // The test thread is the main thread here: the wait lets the main looper run what the app posted to it (the
        // sign-in's coroutines, Rx results), as a device's main thread would meanwhile.
        compose.waitUntil(TIMEOUT) { idle(); startedActivities().any { it.component?.className == name } }
        return started.last { it.component?.className == name }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The main screen the last openFirstSync or syncAsV1Tenant opened, which the user comes back to after the sync. */
    lateinit var mainScreen: Intent

    /** anna signs in to Acme Seeds; the main screen's first sync opens the selective sync screen: its intent. */
    fun openFirstSync(): Intent {
        val main = toMainScreen().also { mainScreen = it }
        // The user allows notifications when the main screen asks, and the device has room: the first sync goes on.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000)
        return open(main).use { waitForStarted(SyncSelectiveActivity::class.java) }
    }

    /** anna signs in to Old Farm Research (selective sync off); the main screen's first sync runs: the sync screen's intent. */
    fun syncAsV1Tenant(): Intent {
        val tenants = openLauncher().use {
            signIn("anna@acme.example", "anna-pass-1", "Old Farm Research")
            waitForStarted(SelectTenantActivity::class.java)
        }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000)
        mainScreen = open(tenants).use { waitForStarted(MainActivity::class.java) }
        val sync = open(mainScreen).use { waitForStarted(SyncActivity::class.java) }
        ActivityScenario.launch<Activity>(sync).use { runStartedSync() }
        return sync
    }

    /** The trial selection's toggle: the trial, once the selection lists it, is to be kept on the device. */
    fun choose(trialId: Int) {
        val selection = GlobalContext.get().get<SelectiveSyncViewModel>()
        compose.waitUntil(TIMEOUT) {
            idle()
            runBlocking { selection.observeTrialItems().first() }.any { it.id == trialId }
        }
        selection.toggleOnDisk(trialId, true)
    }

    /** Runs the SyncService the sync screen started, as the system would, until it stops itself. */
    fun runStartedSync() {
        idle()
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == SyncService::class.java.name }
        val service = Robolectric.buildService(SyncService::class.java, intent).create().startCommand(0, 1).get()
        compose.waitUntil(60_000) { idle(); shadowOf(service).isStoppedBySelf }
        idle()
    }

    /**
     * Lets WorkManager run the app's work here: Robolectric leaves the app's process name unset, so WorkManager takes
     * the app for a secondary process and runs no work; on a device the app's process is named after its package.
     */
    fun runWorkInAppProcess() {
        app.applicationInfo.processName = app.packageName
        WorkManagerImpl.getInstance(app).schedulers.filterIsInstance<GreedyScheduler>().forEach {
            GreedyScheduler::class.java.getDeclaredField("mInDefaultProcess").apply { isAccessible = true }.set(it, null)
        }
    }

    companion object {
        const val TIMEOUT = 15_000L
    }
}

/** A picture of the QR code of the text, as a camera sees it (the tests' QR images). */
fun qrCodePicture(text: String): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
    return Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888).apply {
        for (x in 0 until width) for (y in 0 until height) setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
    }
}
