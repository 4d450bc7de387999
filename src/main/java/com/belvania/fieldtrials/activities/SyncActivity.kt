package com.belvania.fieldtrials.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.media.PreferenceSettings
import base.BaseActivity
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.databinding.ActivitySyncBinding
import com.belvania.fieldtrials.mvvm.ui.login.LoginActivity
import com.belvania.fieldtrials.sync.fragment.SyncProgressFragment
import com.belvania.fieldtrials.sync.fragment.SyncProgressViewModel
import com.belvania.fieldtrials.sync.services.SyncService
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The non-selective (v1) sync screen. It starts SyncService and shows the service's progress,
 * success and error broadcasts in SyncProgressFragment. The extra "sync_back" is passed on to the
 * service: true also brings the server's changes back to the device.
 * While the screen is visible, SyncService.foregroundSyncVisible is set, so the background sync
 * skips its runs.
 */
class SyncActivity : BaseActivity(), SyncProgressFragment.SyncProgressActionListener {

    companion object {
        private const val ACTION_SYNC_PROGRESS = "com.belvania.fieldtrials.broadcasts.sync_progress"
        private const val ACTION_SYNC_SUCCESS = "com.belvania.fieldtrials.broadcasts.sync_success"
        private const val ACTION_SYNC_ERROR = "com.belvania.fieldtrials.broadcasts.sync_error"
    }

    private lateinit var binding: ActivitySyncBinding

    /**
     * The same instance SyncProgressFragment reads through activityViewModel().
     */
    private val syncViewModel: SyncProgressViewModel by viewModel()

    private var syncBack = false

    private val syncReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // Progress broadcasts without a step only say that the sync is still running.
                ACTION_SYNC_PROGRESS -> if (intent.hasExtra("sync_progress_step")) {
                    val description =
                        if (intent.hasExtra("sync_progress_desc")) intent.getIntExtra("sync_progress_desc", 0) else null
                    syncViewModel.completeStep(intent.getIntExtra("sync_progress_step", 0), description)
                }
                ACTION_SYNC_SUCCESS -> syncViewModel.syncComplete()
                ACTION_SYNC_ERROR -> syncViewModel.setError(intent.getIntExtra("sync_error_type", -1))
            }
        }
    }

    override fun configureActivity(config: BaseActivity.ActivityConfig?) {
        config?.layoutRes = R.layout.activity_sync
        config?.hasToolbar = true
        config?.displayHomeAsUp = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySyncBinding.bind(ActivityCompat.requireViewById<ViewGroup>(this, android.R.id.content).getChildAt(0))
        setTitle(R.string.sync)
        syncBack = intent.getBooleanExtra("sync_back", false)

        val filter = IntentFilter()
        filter.addAction(ACTION_SYNC_PROGRESS)
        filter.addAction(ACTION_SYNC_SUCCESS)
        filter.addAction(ACTION_SYNC_ERROR)
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, filter)

        // On recreation the fragment manager restores the fragment and the view model keeps the
        // progress, so the sync is started only on first creation.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(binding.fragmentContainer.id, SyncProgressFragment())
                .commit()
            startSync()
        }
    }

    override fun onStart() {
        super.onStart()
        SyncService.foregroundSyncVisible = true
    }

    override fun onStop() {
        super.onStop()
        SyncService.foregroundSyncVisible = false
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver)
        super.onDestroy()
    }

    private fun startSync() {
        // Set before the service runs: its database-upload check reads the flag.
        SyncService.foregroundSyncVisible = true
        syncViewModel.start()
        SyncService.startSync(this, false, syncBack)
    }

    override fun onLoginClicked() {
        val intent = Intent(this, LoginActivity::class.java)
        PreferenceSettings.getInstance().lastUser?.let {
            intent.putExtra("force_login_email", it.email)
        }
        startActivity(intent)
    }

    override fun onSyncAgainClicked() {
        startSync()
    }

    override fun onOkClicked() {
        finish()
    }
}
