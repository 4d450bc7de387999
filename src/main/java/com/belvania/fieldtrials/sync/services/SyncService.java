package com.belvania.fieldtrials.sync.services;

import usersettings.UserSettingsStore;

import syncdata.AttachmentDao;
import syncdata.SyncRepository;
import syncdata.SyncStateStore;
import syncdata.NetworkMonitor;
import syncdata.SyncStorage;
import syncdata.UpDownloader;

import filesync.AttachmentDataSource;
import filesync.DataSyncer;
import filesync.FileSyncer;
import filesync.FileSyncSummary;

import transfer.ScopeProvider;
import transfer.Transfer;

import config.AppSettings;

import account.AccountStore;

import broadcast.IntentBroadcaster;

import cache.AttachmentCache;

import license.LicenseChecker;

import net.TransferApi;

import networking.SmartNetworking;

import prefs.SyncFlag;

import session.Clock;
import session.TarsClient;

import token.SessionTokenProvider;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import reads.DefaultReadTracker;
import reads.ReadTracker;

import ve.L_2;

public class SyncService extends IntentService {
    /**
     * The alarm receiver reads this and skips background full sync while it is true.
     */
    public static boolean foregroundSyncVisible;
    private L_2 lifecycleHandle;

    public SyncService() {
        super("SyncService");
    }

    public static void resetSyncState() {
        SyncRunner.Companion.reset();
    }

    public static SyncState getSyncState() {
        return SyncRunner.Companion.current();
    }

    private void broadcastIntent(Intent intent) {
        Q2.a_2.b(this).d(intent);
    }

    /**
     * These extra keys must match the ones read in onHandleIntent. A missing extra is read as
     * false.
     */
    public static void startSync(Context context, boolean skipDataSync, boolean syncBack) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("skip_data_sync", skipDataSync);
        intent.putExtra("sync_back", syncBack);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handle taken here is released in onDestroy and is passed to DataSyncer. The acquire
        // and release must stay paired across the service lifetime.
        lifecycleHandle = ScopeProvider.INSTANCE.acquire();;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ScopeProvider.INSTANCE.release(lifecycleHandle);
    }

    /**
     * IntentService runs this on a worker thread, one intent at a time. The whole dependency graph
     * is built again for every request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        IntentBroadcaster broadcaster = this::broadcastIntent;

        DatabaseOpenHelper helper = ((FieldTrialsApplication)FieldTrialsApplication.getInstance()).getDatabaseHelper();
        var settings = (AppSettings) Kf.a_2.c(AppSettings.class).getValue();
        SyncRepository repository = new SyncRepository(settings, helper);
        String sessionToken = SessionTokenProvider.getInstance(this).getToken();
        NetworkMonitor networkMonitor = NetworkMonitor.Companion.getInstance();
        SyncStorage storage = SyncStorage.Companion.getInstance();
        var userSettingsStore = (UserSettingsStore) Kf.a_2.c(UserSettingsStore.class).getValue();
        var accountStore = (AccountStore) Kf.a_2.c(AccountStore.class).getValue();
        var licenseChecker = (LicenseChecker) Kf.a_2.c(LicenseChecker.class).getValue();
        AttachmentDao attachmentDao = new AttachmentDao(helper);
        AttachmentCache attachmentCache = new AttachmentCache(attachmentDao);
        AttachmentDataSource attachmentDataSource = new AttachmentDataSource(attachmentCache, userSettingsStore);
        var tars = TarsClient.getInstance();
        DataSyncer dataSyncer = new DataSyncer(helper, userSettingsStore, accountStore, tars, this.lifecycleHandle);
        FileSyncer fileSyncer = new FileSyncer(helper, attachmentDataSource, dataSyncer);
        FileSyncSummary fileSyncSummary = new FileSyncSummary();
        SmartNetworking smartNetworking = new SmartNetworking(helper);
        UpDownloader upDownloader = new UpDownloader((TransferApi) Kf.a_2.c(TransferApi.class).getValue(),
                () -> networkMonitor.isConnected());
        var readTracker = (DefaultReadTracker) Kf.a_2.c(ReadTracker.class).getValue();
        var syncStates = (SyncStateStore) Kf.a_2.c(SyncStateStore.class).getValue();
        var backgroundSyncFlag = (SyncFlag) Kf.a_2.c(SyncFlag.class).getValue();
        var clock = (Clock) Kf.a_2.c(Clock.class).getValue();

        SyncRunner syncRunner = new SyncRunner(broadcaster,
                repository,
                smartNetworking,
                networkMonitor,
                settings,
                licenseChecker,
                storage,
                sessionToken,
                fileSyncer,
                fileSyncSummary,
                upDownloader,
                syncStates,
                readTracker,
                backgroundSyncFlag,
                clock);
        syncRunner.run(intent.getBooleanExtra(
                "skip_data_sync", false),
                intent.getBooleanExtra("sync_back", false));
    }

    public static class SyncState {
        private SyncStatus status = SyncStatus.STOPPED;
        public int attemptCount = 0;
        public int resultCode = -1;
        public Transfer currentTransfer = null;

        /**
         * The four fields are copied while holding this instance's lock. The source state's lock
         * is not taken.
         */
        synchronized void copyFrom(SyncState state) {
            status = state.status;
            currentTransfer = state.currentTransfer;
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
         * Only file-sync failures count here. A plain NETWORK_ERROR, for example during data sync,
         * is not reported as failed.
         */
        public synchronized boolean isFailed() {
            return status == SyncStatus.STOPPED_FAILED_FILE_SYNC
                    || status == SyncStatus.NETWORK_ERROR_SYNCING_FILES;
        }

        /**
         * DATA_SYNC and FILE_SYNC are the only in-progress states. Every other status reads as not
         * syncing.
         */
        public synchronized boolean isSyncing() {
            return status == SyncStatus.FILE_SYNC
                    || status == SyncStatus.DATA_SYNC;
        }
        
        public synchronized boolean isSuccess() {
            return status == SyncStatus.SUCCESS;
        }
        
        /**
         * Stopping during FILE_SYNC is recorded as a failed file sync. Stopping in any other state
         * becomes plain STOPPED, including SUCCESS and both network errors, so isFailed then
         * reports false.
         */
        synchronized void markStopped() {
            if (status == SyncStatus.FILE_SYNC) {
                status = SyncStatus.STOPPED_FAILED_FILE_SYNC;
            } else {
                status = SyncStatus.STOPPED;
            }
        }
        
        synchronized void setStatus(SyncStatus status) {
            this.status = status;
        }
    }
}
