/*
 * Hosts the main screen. On creation it handles the notification-permission step, logs a screen
 * event and shows a Compose tree rooted at AppContent. Every way that step can end leads to
 * processLaunchIntent: already granted, the request answered, the rationale dialog cancelled, or
 * an OS level below Android 13. processLaunchIntent checks the launch intent for a sync flag and,
 * if it is set, asks the shared AppNavigator to go to sync, the same navigator passed to
 * AppContent.
 */
package com.belvania.fieldtrials.mvvm.ui

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.content.ContextCompat
import analytics.AnalyticEvent
import analytics.AnalyticsEventSink
import analytics.ScreenName
import com.belvania.fieldtrials.R
import fieldtrials.ui.components.LocalAnalyticsEventSink
import home.AppContent
import app.inappmessaging.storage.AnalyticsDao
import metrics.Analytics
import app.ui2.AppNavigator
import org.koin.android.ext.android.inject
import storage.check.LowStorageDialogLauncher
import views.AppTheme

class MainActivity : AppCompatActivity() {

    private val analyticsEventSink by inject<AnalyticsEventSink>()
    private val plotStore by inject<AnalyticsDao>()
    private val lowStorageDialogLauncher by inject<LowStorageDialogLauncher>()
    private val selectiveSyncEnabledStore by inject<Analytics>()

    /**
     * Built during construction, so reading plotStore, lowStorageDialogLauncher and
     * selectiveSyncEnabledStore here resolves those injected values before onCreate runs.
     */
    private val navigator = AppNavigator(this, plotStore, lowStorageDialogLauncher, selectiveSyncEnabledStore)

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. The callback ignores whether the permission was granted and
     * always goes on to the intent.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        processLaunchIntent()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        
        // Runs before setContent, but the sync intent is handled only when the permission step
        // ends. That may be after a dialog or system prompt, so navigation can happen after the UI
        // is already shown.
        requestNotificationPermission()

        analyticsEventSink.trackEvent(AnalyticEvent.ScreenEvent(ScreenName.TRIAL_LIST_COMMON))

        setContent {
            renderRootContent()
        }
    }

    private fun requestNotificationPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            when {
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED -> {
                    processLaunchIntent()
                }
                // The user declined before, so an explanation dialog is shown. Its button asks
                // again, with the answer going through permissionLauncher, while cancelling skips
                // the request and handles the intent directly.
                shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) -> {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.permission_denied)
                        .setMessage(getString(R.string.purchase_notifications_denied_message))
                        .setNeutralButton(R.string.label_okay) { _, _ ->
                            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        .setOnCancelListener { processLaunchIntent() }
                        .show()
                }
                else -> {
                    // First request, or the system offers no rationale; the launcher callback
                    // handles the intent once the user answers.
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        } else {
            processLaunchIntent()
        }
    }

    private fun processLaunchIntent() {
        handleStartSyncIntent(intent)
    }

    private fun handleStartSyncIntent(intent: Intent) {
        // A missing extra defaults to false, so an ordinary launch does not navigate.
        if (intent.getBooleanExtra("startSync", false)) {
            navigator.navigateToSyncByFlag()
        }
    }

    @Composable
    private fun renderRootContent() {
        AppTheme {
            renderTrialListContent()
        }
    }

    @Composable
    private fun renderTrialListContent() {
        // Composables below, including AppContent, read this injected sink from
        // LocalAnalyticsEventSink instead of taking it as a parameter.
        CompositionLocalProvider(LocalAnalyticsEventSink provides analyticsEventSink) {
            renderSyncContent()
        }
    }

    @Composable
    private fun renderSyncContent() {
        AppContent(navigator = navigator)
    }

    companion object {
        private val TAG: String = MainActivity::class.java.simpleName
    }
}
