/*
 * Runs each sync request on IntentService's worker thread by handing it to an ActualSyncService
 * resolved from Koin. startSync packs the skip_data_sync and sync_back flags into an intent, and
 * onHandleIntent reads them back, defaulting to false. It passes them to the runner together with
 * a broadcaster that sends through LocalBroadcastManager and the coroutine scope created in
 * onCreate. Shared sync state lives in ActualSyncService's companion, and the static helpers here
 * only delegate to it. SyncState holds a status and counters, with its status methods guarded by
 * its own monitor.
 */
package com.belvania.fieldtrials.sync.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belvania.fieldtrials.sync.infrastructure.BroadcastSender;

import kotlinx.coroutines.CoroutineScope;

import org.koin.core.parameter.ParametersHolderKt;
import org.koin.java.KoinJavaComponent;

public class SyncService extends IntentService {
    /**
     * Read by SyncAlarmReceiver, which skips its non-selective background sync while this is true.
     */
    public static boolean foregroundSyncVisible;
    /**
     * Created in onCreate and cancelled in onDestroy, so every request handled in between shares
     * the same scope.
     */
    private CoroutineScope lifecycleHandle;

    public SyncService() {
        super("SyncService");
    }

    public static void resetSyncState() {
        ActualSyncService.Companion.reset();
    }

    public static SyncState getSyncState() {
        return ActualSyncService.Companion.getState();
    }

    private void broadcastIntent(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public static void startSync(Context context, boolean skipDataSync, boolean syncBack) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("skip_data_sync", skipDataSync);
        intent.putExtra("sync_back", syncBack);
        // IntentService handles queued intents one at a time on a worker thread, so a second call
        // waits until the first sync returns.
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handle taken here is released in onDestroy and is passed to the runner. The acquire
        // and release must stay paired across the service lifetime.
        lifecycleHandle = CoroutineScopeProvider.INSTANCE.createScope();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the scope once the service is destroyed stops coroutines the runner left
        // running in it.
        CoroutineScopeProvider.INSTANCE.cancelScope(lifecycleHandle);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The method reference adapts broadcastIntent to BroadcastSender, so the runner's
        // broadcasts stay within this app's process.
        BroadcastSender broadcaster = this::broadcastIntent;

        // The runner's graph is bound in Koin; the broadcaster and this service's scope are the
        // per-request parameters.
        ActualSyncService syncRunner = (ActualSyncService) KoinJavaComponent.get(ActualSyncService.class, null,
                () -> ParametersHolderKt.parametersOf(broadcaster, lifecycleHandle));
        // Missing extras default to false, so an intent without them runs with both flags off.
        syncRunner.execute(intent.getBooleanExtra(
                "skip_data_sync", false),
                intent.getBooleanExtra("sync_back", false));
    }

    public static class SyncState {
        private SyncStatus status = SyncStatus.STOPPED;
        public int attemptCount = 0;
        public int resultCode = -1;
        public int syncException = -1;

        synchronized void copyFrom(SyncState state) {
            status = state.status;
            syncException = state.syncException;
            resultCode = state.resultCode;
            attemptCount = state.attemptCount;
        }
        
        enum SyncStatus {
            STOPPED,
            STOPPED_FAILED_FILE_SYNC,
            DATA_SYNC,
            FILE_SYNC,
            NETWORK_ERROR,
            NETWORK_ERROR_SYNCING_FILES,
            SUCCESS,
        }
        
        /**
         * Only the two states entered from FILE_SYNC count as failed. A plain NETWORK_ERROR or
         * STOPPED is neither failed nor successful.
         */
        public synchronized boolean isFailed() {
            return status == SyncStatus.STOPPED_FAILED_FILE_SYNC
                    || status == SyncStatus.NETWORK_ERROR_SYNCING_FILES;
        }

        public synchronized boolean isSyncing() {
            return status == SyncStatus.FILE_SYNC
                    || status == SyncStatus.DATA_SYNC;
        }
        
        public synchronized boolean isSuccess() {
            return status == SyncStatus.SUCCESS;
        }
        
        synchronized void markStopped() {
            // Stopping during FILE_SYNC is recorded as a failure so that isFailed reports it.
            // Stopping from DATA_SYNC or any other state becomes plain STOPPED.
            if (status == SyncStatus.FILE_SYNC) {
                status = SyncStatus.STOPPED_FAILED_FILE_SYNC;
            } else {
                status = SyncStatus.STOPPED;
            }
        }
        
        /**
         * A network failure during FILE_SYNC is recorded as NETWORK_ERROR_SYNCING_FILES, so
         * isFailed reports it; during any other state it is a plain NETWORK_ERROR.
         */
        synchronized void setNetworkFailure() {
            status = status == SyncStatus.FILE_SYNC
                    ? SyncStatus.NETWORK_ERROR_SYNCING_FILES
                    : SyncStatus.NETWORK_ERROR;
        }

        synchronized void setStatus(SyncStatus status) {
            this.status = status;
        }
    }
}
