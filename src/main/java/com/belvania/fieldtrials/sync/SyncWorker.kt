/*
 * A WorkManager job that runs a background upload sync and keeps itself recurring. Every exit of
 * doWork queues the next run through scheduleSync, which appends a delayed, network-bound request
 * to the unique "sync-worker" chain. When the app is not in the foreground, or no user is stored,
 * the run only re-queues. Otherwise it stamps the attempt time and, by the Boolean held in
 * settingsStore, runs either a full sync through SyncController or a selective sync through
 * SyncRepository using the trial selection from selectionStore. Both paths stamp a success time in
 * PreferenceSettings.
 */
package com.belvania.fieldtrials.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.belvania.fieldtrials.FieldTrialsApplication
import com.belvania.fieldtrials.mvvm.ui.sync.SyncSelectiveActivity
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import com.belvania.fieldtrials.utils.LogUtils
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.media.PreferenceSettings
import metrics.Analytics
import syncing.SyncController
import syncing.SyncRepository
import com.belvania.fieldtrials.sync.services.SyncService
import app.sync.SelectiveSyncViewModel

class SyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params), KoinComponent {

    /**
     * Each dependency is resolved from Koin lazily, on first use inside doWork.
     */
    private val syncController: SyncController by inject()
    private val syncRepository: SyncRepository by inject()
    private val selectionStore: SelectiveSyncViewModel by inject()
    private val settingsStore: Analytics by inject()

    override suspend fun doWork(): Result {
        if (!FieldTrialsApplication.isAppInForeground(applicationContext)) {
            SyncWorkerScheduler.startSync(applicationContext)
            return Result.success()
        }

        if (PreferenceSettings.getInstance().lastUser == null) {
            SyncWorkerScheduler.startSync(applicationContext)
            return Result.success()
        }

        // Stamped before the sync starts, so it marks every attempt whatever its outcome, while
        // success is stamped separately in recordSyncTime or handleChangedIds.
        PreferenceSettings.getInstance().syncLastUploadOnlyAttempt = Date()

        // Any Throwable is caught, so the re-queue below still runs.
        val result = try {
            // A true value from settingsStore picks the selective path, and false picks the full
            // sync.
            if (settingsStore.get()) syncSelectedInBackground() else syncInBackground()
            true
        } catch (throwable: Throwable) {
            false
        }

        // The next run is queued whatever the outcome of this one
        SyncWorkerScheduler.startSync(applicationContext)
        if (!result) LogUtils.d("SyncWorker", "background sync failed")
        // A failure result would also fail the run appended above, so success is returned.
        return Result.success()
    }

    private suspend fun syncInBackground() {
        // While the foreground sync is visible, this run does nothing, and doWork still reports
        // success and re-queues.
        if (SyncService.foregroundSyncVisible) {
            LogUtils.d("SyncWorker", "skipping background sync, foreground sync visible")
        } else {
            LogUtils.d("SyncWorker", "starting background sync")
            // The success time is stamped only when the controller invokes this callback.
            syncController.sync(false, false) { recordSyncTime() }
        }
    }

    private suspend fun syncSelectedInBackground() {
        if (SyncSelectiveActivity.isSyncScreenActive()) {
            LogUtils.d("SyncWorker", "skipping background selective sync, foreground sync visible")
        } else {
            LogUtils.d("SyncWorker", "starting background selective sync")
            // first() takes the current snapshot of trial items. Only items with isSyncChangeable
            // are sent, keyed by trial id.
            val selectedTrialIds = selectionStore
                .observeTrialItems()
                .first()
                .filter { it.isSyncChangeable }
                .associate { it.id to it.isSelectiveSyncChangeable }
            // setSyncEnabled lets the repository write the flag back into settingsStore, which
            // then picks the path of the next run. handleChangedIds receives the ids that the
            // repository reports.
            syncRepository.syncSelected(
                false,
                false,
                selectedTrialIds,
                ::setSyncEnabled,
                ::handleChangedIds
            )
        }
    }

    private fun recordSyncTime() {
        PreferenceSettings.getInstance().syncLastUploadOnlySuccessful = Date()
    }

    private fun setSyncEnabled(enabled: Boolean) {
        settingsStore.set(enabled)
    }

    private fun handleChangedIds(ids: Collection<String>) {
        PreferenceSettings.getInstance().syncLastUploadOnlySuccessful = Date()
        if (ids.isNotEmpty())
            // Ids are parsed with toInt, so a non-numeric id throws NumberFormatException. An
            // empty collection skips the clear call.
            selectionStore.clearSuccessfulSyncs(ids.map(String::toInt))
    }

    companion object SyncWorkerScheduler {

        // Appends a delayed, network-bound run to the unique "sync-worker" chain
        @JvmStatic
        fun scheduleSync(context: Context) {
            // 300000 ms is a five-minute delay. The request starts only once a network is
            // connected, and APPEND places it behind any pending or running work of the same name.
            context
                .let(WorkManager::getInstance)
                .let { client ->
                    OneTimeWorkRequest
                        .Builder(SyncWorker::class.java)
                        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .setInitialDelay(300000L, TimeUnit.MILLISECONDS)
                        .build()
                        .let { worker ->
                            client
                                .enqueueUniqueWork("sync-worker",
                                    ExistingWorkPolicy.APPEND,
                                    worker
                                )
                        }
                }
        }

        /**
         * Only forwards to scheduleSync. doWork calls it on each of its exits.
         */
        fun startSync(context: Context) {
            scheduleSync(context)
        }
    }
}
