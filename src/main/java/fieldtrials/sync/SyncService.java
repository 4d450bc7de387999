/*
 * Provides the abstract IntentService base for sync, along with a factory that assembles a
 * FileSyncer and a small holder of sync progress. createFileSyncer fetches most collaborators by
 * class through b_2.d(...).getValue(). It builds the response path as a DatabaseResponseSaver
 * inside a TransactionalResponseDispatcher on the caller's coroutine scope, and passes everything
 * to FileSyncer. SyncState guards its phase with synchronized methods, while its counters and
 * error stay public fields.
 */
package fieldtrials.sync;

import Cg.P_2;

import app.database.AggregationEvaluator;

import app.sync.core.UploadJob;
import app.sync.core.CancellationChecker;
import app.sync.core.SkipDeviceIdFilter;
import app.sync.core.SyncPayloadBuilder;
import app.sync.core.SyncRequestHandler;

import app.sync3.Cleaner;
import app.sync3.DatabaseResponseSaver;
import app.sync3.NoOpTrialDeleteHandler;
import app.sync3.TransactionalResponseDispatcher;

import Qh.b_2;

import android.app.IntentService;

import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import app.auth.DeviceAppInfo;

import analytics.AnalyticsEventSink;
import analytics.TenantAnalytics;

import app.functional.MapSuspendFunction;

import app.media.FileManager;
import app.media.Settings;

import tracking.Analytics;

import broadcast.IntentHandler;

import deletion.DeletionHelper;

import api.ApiClient;

import account.AccountManager;

public abstract class SyncService extends IntentService {

  public static boolean running = false;

  // Builds a FileSyncer from the injected services and the given scope.
  public static FileSyncer createFileSyncer(final android.content.Context context, P_2 coroutineScope) {
    // The lambda keeps the context and resolves p3.a_2.b(context) on every broadcast.
    IntentHandler broadcaster = intent -> p3.a_2.b(context).d(intent);

    // Throws ClassCastException if the application context is not a FieldTrialsApplication.
    DatabaseOpenHelper db =
        ((FieldTrialsApplication) FieldTrialsApplication.getAppContext()).getDatabaseHelper();

    DeviceAppInfo deviceAppInfo =
        (DeviceAppInfo) b_2.d(DeviceAppInfo.class)
            .getValue();

    var payloadBuilder = new SyncPayloadBuilder(deviceAppInfo, db);

    String userEmail = AccountManager.getInstance(context).getAccountName();

    var cancellationChecker = CancellationChecker.Companion.getInstance();
    var requestHandler = SyncRequestHandler.Companion.getInstance();

    var aggregator = (AggregationEvaluator) b_2.d(AggregationEvaluator.class).getValue();

    var newService = (ApiClient) b_2.d(ApiClient.class).getValue();

    var trialDeleter = new NoOpTrialDeleteHandler();
    var fileManager = FileManager.getInstance();
    // Saver and dispatcher share the same database helper, and the saver also receives the
    // supplied coroutine scope.
    var responseSaver = new DatabaseResponseSaver(db, aggregator, fileManager, coroutineScope);
    var responseHandler = new TransactionalResponseDispatcher(db, trialDeleter, responseSaver);
    var cleaner = new Cleaner();

    var deletionHelper = new DeletionHelper(db);
    var fileUploader = (MapSuspendFunction) b_2.d(MapSuspendFunction.class).getValue();

    // The method reference lets UploadJob ask the same singleton checker that FileSyncer also
    // receives.
    var uploader = new UploadJob(
        fileUploader,
        cancellationChecker::isCancelled
    );
    // Fetched under AnalyticsEventSink but cast to TenantAnalytics, so any other bound type throws
    // ClassCastException here.
    var analytics = (TenantAnalytics) b_2.d(AnalyticsEventSink.class).getValue();
    var skipIdsFilter = (SkipDeviceIdFilter) b_2.d(SkipDeviceIdFilter.class).getValue();
    var appAnalytics = (Analytics) b_2.d(Analytics.class).getValue();

    var settings = (Settings) b_2.d(Settings.class).getValue();

    return new FileSyncer(broadcaster, payloadBuilder, deletionHelper, cancellationChecker,
        deviceAppInfo, newService, requestHandler, userEmail, responseHandler, cleaner, uploader,
        skipIdsFilter, analytics, appAnalytics, settings
    );
  }

  protected SyncService()
  {
    super( /* name: String? */ null );
  }

  public static class SyncState {
    /**
     * Starts STOPPED; it changes only through the two synchronized methods.
     */
    private SyncPhase state = SyncPhase.STOPPED;
    public int attempts = 0;
    /**
     * Stays -1 until some caller assigns a result.
     */
    public int resultCode = -1;
    public ErrorType error = null;

    /**
     * A stop during FILE_SYNC is recorded as STOPPED_FAILED_FILE_SYNC; from any other phase, such
     * as DATA_SYNC or SUCCESS, it becomes STOPPED.
     */
    synchronized void stopAfterFileSync() {
      if (state == SyncPhase.FILE_SYNC) {
        this.state = SyncPhase.STOPPED_FAILED_FILE_SYNC;
      } else {
        this.state = SyncPhase.STOPPED;
      }
    }

    enum SyncPhase {
      STOPPED,
      STOPPED_FAILED_FILE_SYNC,
      DATA_SYNC,
      FILE_SYNC,
      NETWORK_ERROR,
      NETWORK_ERROR_SYNCING_FILES,
      SUCCESS
    }

    /**
     * Locks the same instance as stopAfterFileSync, so its check-then-set cannot interleave with
     * this write.
     */
    synchronized void setState(SyncPhase phase) {
      this.state = phase;
    }
  }

}
