/*
 * Hosts the selective sync flow: on first creation it places a SyncProgressFragment and saves sync
 * settings from the launching intent. Progress-fragment actions and the system back press go to
 * SyncSettingsViewModel, which drives the screen back through the LiveData streams observed in
 * observeViewModels. Those streams set the toolbar, open login, close the screen, show or cancel
 * one alert dialog, and start or disable a support upload through SyncViewModel. A companion flag
 * records whether an instance sits between onCreate and onDestroy.
 */
package com.belvania.fieldtrials.mvvm.ui.sync

import analytics.AnalyticEvent
import analytics.AnalyticsEventSink
import analytics.ScreenName
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.databinding.ActivitySyncBinding
import com.belvania.fieldtrials.mvvm.ui.login.LoginActivity
import com.belvania.fieldtrials.sync.api.data.BaseSyncRequest
import livedata.observeLiveData
import app.media.PreferenceSettings
import app.messages.android.Logger
import messages.UnitSelector
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import app.error.ErrorDialog
import app.sync.ui.SyncSettingsViewModel
import app.sync.ui.SyncViewModel
import app.sync2.SyncProgressFragment
import app.sync2.SyncProgressFragment.SyncProgressActions
import app.ui.toolbar.setNavigationAction
import com.belvania.fieldtrials.mvvm.ui.views.alertdialog.AlertDialogData
import toolbar.ToolbarViewModel

class SyncSelectiveActivity : AppCompatActivity(), SyncProgressActions {

    companion object {
        /**
         * Held in the companion, so it is shared by every instance; onCreate sets it and onDestroy
         * clears it.
         */
        private var isActive: Boolean = false

        fun isSyncScreenActive(): Boolean {
            return isActive
        }
    }

    private lateinit var binding: ActivitySyncBinding
    private var syncDialog: AlertDialog? = null
    private val syncViewModel: SyncSettingsViewModel by viewModel()
    private val uploadViewModel: SyncViewModel by viewModel()
    private val analytics: AnalyticsEventSink by inject()

    private fun observeViewModels() {
        syncViewModel.titleLive.observeLiveData(this) { bindToolbar(it) }
        syncViewModel.loginDialogLive.observeLiveData(this) { navigateToLogin() }
        syncViewModel.backDialogLive.observeLiveData(this) { closeFromBackButton() }
        syncViewModel.dialogLive.observe(this) { showSyncDialog(it) }
        // The emitted value must be non-null or the `!!` throws; an empty string is ignored by
        // uploadDatabaseForSupport.
        syncViewModel.primaryTextLive.observe(this) { uploadDatabaseForSupport(it!!) }
        syncViewModel.cancelLive.observe(this) { cancelUpload(it) }
    }

    private fun bindToolbar(toolbarData: ToolbarViewModel) {
        binding.toolbarBinding.toolbar.run {
            title = toolbarData.title
            subtitle = toolbarData.subtitle
            // The navigation click is rebound on each title emission, so it always runs the latest
            // ToolbarViewModel's action, or nothing if that action is null.
            setNavigationAction {
                runToolbarAction(toolbarData)
            }
        }
    }

    private fun runToolbarAction(toolbarData: ToolbarViewModel) {
        toolbarData.navigationAction?.invoke()
    }

    private fun navigateToLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        // Throws if no last user is stored; otherwise that user's email goes in the
        // force_login_email extra.
        with(PreferenceSettings.getInstance().lastUser!!) {
            intent.putExtra("force_login_email", email)
        }
        startActivity(intent)
    }

    private fun closeFromBackButton() {
        analytics.trackEvent(AnalyticEvent.TapEvent(ScreenName.SYNC_V2, "back_button"))
        finish()
    }

    private fun showSyncDialog(data: AlertDialogData) {
        // Tracked on every emission, including the hidden ones that only cancel the dialog.
        analytics.trackEvent(AnalyticEvent.MessageEvent("cancel_sync_popup"))
        data.apply {
            // Only the last shown dialog is kept; a hidden AlertDialogData cancels that one.
            if (visible) {
                syncDialog = AlertDialog.Builder(this@SyncSelectiveActivity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(data.positiveButtonText, onPositiveButtonClicked?.let {
                        DialogInterface.OnClickListener { di, i -> it.invoke(di, i) }
                    }).setNegativeButton(data.negativeButtonText, onNegativeButtonClicked?.let {
                        DialogInterface.OnClickListener { di, i -> it.invoke(di, i) }
                    }).show()
            } else {
                syncDialog?.cancel()
            }
        }
    }

    private fun uploadDatabaseForSupport(path: String) {
        // Empty text stops here, before any analytics event or upload.
        if (path.isEmpty()) {
            return
        }
        analytics.trackEvent(AnalyticEvent.TaskEvent("sync_error_initiating_support_request"))
        // The emitted string only triggers the upload; the file sent is always the app database
        // named shared-db.db, tagged "v2".
        val dbFile = getDatabasePath("shared-db.db")

        // Exceptions thrown synchronously by submitSupportReport are logged and not rethrown.
        try {
            uploadViewModel.submitSupportReport(mapOf(dbFile to "v2"),
                BaseSyncRequest(this), "V2 Sync Error")
        } catch (e: Exception) {
            Logger.error("selective_sync", "unable to upload DB files", e)
        }
    }

    /**
     * Any ErrorDialog emission disables sync support, whatever its contents.
     */
    private fun cancelUpload(event: ErrorDialog) {
        uploadViewModel.disableSyncSupport()
    }

    /**
     * Retry maps to onBackClick, close to onRestartClick and open-app to onLoginClick; the view
     * model then answers through the observed streams.
     */
    override fun onRetryRequested() {
        syncViewModel.onBackClick()
    }

    override fun onCloseRequested() {
        syncViewModel.onRestartClick()
    }

    override fun onOpenAppRequested() {
        syncViewModel.onLoginClick()
    }

    /**
     * Back does not finish directly; the screen closes only when backDialogLive emits and
     * closeFromBackButton runs.
     */
    override fun onBackPressed() {
        syncViewModel.onBackClick()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        analytics.trackEvent(AnalyticEvent.ScreenEvent(ScreenName.SYNC_V2))
        binding = ActivitySyncBinding.inflate(layoutInflater)
        setContentView(binding.root)
        isActive = true
        observeViewModels()
        // On recreation the fragment manager restores the progress fragment, and the settings are
        // not saved again.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(binding.fragmentContainer.id, SyncProgressFragment())
                .commit()
            // Missing UPLOAD_ONLY extra reads as false.
            val isFromQuestionInfo: Boolean =
                intent.getBooleanExtra("UPLOAD_ONLY", false)
            syncViewModel.saveSyncSettings(isFromQuestionInfo)
        }

        val rootView = findViewById<View>(android.R.id.content)
        UnitSelector.show(rootView, R.id.appBar, android.R.id.content)
    }

    override fun onDestroy() {
        super.onDestroy()
        isActive = false
    }
}
