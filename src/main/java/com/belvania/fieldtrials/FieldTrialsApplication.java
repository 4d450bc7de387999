/*
 * Sets up the process at launch and gives static access to the signed-in account, the database and
 * the server address. onCreate runs a fixed order: start-up metrics, the static context, the Koin
 * modules, the ORMLite helper and change-reason logs, then Firebase and analytics, the sync
 * triggers, remote config, the RxJava error handler, the lifecycle callbacks and an app update
 * check. After those come the user ids for analytics and crash reports, and a notification
 * channel. The static helpers share appContext and the cached account, so they rely on onCreate
 * having run. The lifecycle callbacks only track the resumed activity, which hosts the update
 * dialog.
 */
package com.belvania.fieldtrials;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import app.barcode.FormView;

import app.di.AppModules;
import app.di.ServiceModules;

import app.dialogs.UpdateDialog;

import io.reactivex.rxjava3.exceptions.UndeliverableException;

import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;

import app.features.FeatureModules;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import org.koin.core.KoinApplication;

import static org.koin.android.ext.koin.KoinExtKt.androidContext;
import static org.koin.core.context.DefaultContextExtKt.startKoin;

import kotlin.Lazy;

import static org.koin.java.KoinJavaComponent.inject;

import app.media.PreferenceSettings;

import app.messages.android.ChangeReasonLogs;
import com.belvania.fieldtrials.utils.LogUtils;
import app.messages.android.UpdateNotice;

import app.models.UserModel;

import com.google.firebase.FirebaseApp;

import app.sync.core.FileSyncer;

import com.google.firebase.appcheck.FirebaseAppCheck;

import app.update2.UpdateChecker;

import app.crashreport.ErrorReporter;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.User;
import com.belvania.fieldtrials.sync.SyncWorker;

import analytics.AnalyticsEventSink;

import io.sentry.android.core.performance.AppStartMetrics;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.List;

public class FieldTrialsApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Set in onCreate; getCurrentUser casts it back to this class to reach the database helper.
     */
    public static Context appContext;
    /**
     * Cached account. It is null until the first read, and again after clearAccount,
     * invalidateCurrentUser or invalidateCache.
     */
    private static UserModel account;
    private DatabaseOpenHelper databaseHelper;
    private final String logTag = getClass().getSimpleName();
    /**
     * Koin lazies: nothing is resolved until getValue is called, and onCreate first calls it after
     * startKoin.
     */
    private final Lazy<AnalyticsEventSink> analyticsEventSink = inject(AnalyticsEventSink.class);
    private final Lazy<ErrorReporter> crashReportService = inject(ErrorReporter.class);
    private final Lazy<FileSyncer> syncService = inject(FileSyncer.class);
    private final Lazy<FormView> workerService = inject(FormView.class);
    /**
     * Weak, so holding the last resumed activity does not keep it in memory once it is gone.
     */
    private WeakReference<Activity> currentActivity;

    public static UserModel getAccount() {
        // Preferences are read only while the cache is empty; if they hold no user the result
        // stays null and is read again on the next call.
        if (account == null) {
            account = PreferenceSettings.getInstance().getLastUser();
        }

        return account;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Context getInstance() {
        return appContext;
    }

    /**
     * The database row of the account, read again on each call; null while no user is stored.
     */
    public static User getCurrentUser() {
        UserModel user = getAccount();
        if (user == null) {
            return null;
        }
        try {
            // Needs onCreate to have run, since appContext must hold this application for the cast
            // and the helper.
            com.j256.ormlite.dao.Dao<User, String> dao = ((FieldTrialsApplication) appContext).getDB().getDao(User.class);
            // The cached account's id is the primary key; queryForId gives null when no row
            // matches.
            return dao.queryForId(user.getId());
        } catch (SQLException e) {
            // SQL errors are rethrown unchecked, so a caller never gets a null user for a failed
            // query.
            throw new RuntimeException(e);
        }
    }

    public static String getServerURL() {
        return getBaseUrl();
    }

    public static String getBaseUrl() {
        String defaultServerUrl = PreferenceSettings.getInstance().getServerUrl();
        // A server address stored in preferences wins; only a null one falls back to the built-in
        // default.
        if (defaultServerUrl == null) {
            defaultServerUrl = "https://app.server.example";
        }
        return defaultServerUrl;
    }

    /**
     * Used as the update checker's callback, taking the offered version; the result is always
     * null.
     */
    private Void showUpdateDialog(int version) {
        PreferenceSettings preferences = PreferenceSettings.getInstance();

        // A version the user chose to ignore is not offered again, while any other version number
        // is.
        if (preferences.getIgnoreUpdateVersion() == version) {
            return null;
        }

        final Activity activity = currentActivity != null ? currentActivity.get() : null;
        // With no live, unfinished activity there is no window to host the dialog, so the prompt
        // is dropped for this check.
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        // The first callback opens the store page, the second does nothing, and the third records
        // this version as ignored so the check above skips it next time.
        UpdateDialog.Companion.create(activity,
                () -> {
                    UpdateNotice.openStore(activity);
                    return null;
                },
                () -> null,
                () -> {
                    PreferenceSettings.getInstance().setIgnoreUpdateVersion(version);
                    return null;
                }
        ).show();

        return null;
    }

    private void setupRxErrorHandler() {
        // Installs a global handler for RxJava errors that reach no subscriber; without one,
        // RxJava hands them to the thread's uncaught handler.
        RxJavaPlugins.setErrorHandler(

                e -> handleRxError(e)
        );
    }

    /**
     * Only drops the cache; the next getAccount reads preferences again.
     */
    public static void clearAccount() {
        account = null;
    }

    public static void invalidateCurrentUser() {
        clearAccount();
    }

    /**
     * Synced data can change the account, so the cached one is read again on next use.
     */
    public static void invalidateCache() {
        clearAccount();
    }

    /**
     * Background sync runs only while the app is in the foreground.
     */
    public static boolean isBackgroundSyncAllowed(Context context) {
        return isAppInForeground(context);
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, and that counts as not in the foreground.
        if (appProcesses == null) {
            return false;
        }

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only the process named like the package counts, and only at foreground importance.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    private void handleRxError(Throwable e) {
        // RxJava wraps errors it could not deliver; the cause holds the real exception.
        if (e instanceof UndeliverableException) {
            e = e.getCause();
        }

        // I/O failures and interruptions, such as a network call cut off by disposal, are expected
        // and dropped.
        if (e instanceof IOException || e instanceof InterruptedException) {
            return;
        }
        if (e instanceof NullPointerException || e instanceof IllegalArgumentException) {
            // Programming errors go to the thread's uncaught handler, which by default ends the
            // process, so they show up as crashes.
            Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            return;
        }
        if (e instanceof IllegalStateException) {
            Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            return;
        }
        // Any other error is only logged, and the process keeps running.
        LogUtils.e(logTag, "Undeliverable exception received, not sure what to do", e);
    }

    private void initAnalytics() {
        // FirebaseApp has to be initialized before App Check, the analytics sink and remote config
        // use their instances.
        FirebaseApp.initializeApp(this);
        FirebaseAppCheck.getInstance().installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance());
    }

    private void initRemoteConfig() {

        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // Not awaited: fetched values are activated in the background, and until then the XML
        // defaults apply.
        firebaseRemoteConfig.fetchAndActivate();
    }

    private void createMigrationChannel() {
        // Notification channels exist from Android 8.0 (API 26); older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Migration";
            NotificationChannel channel = new NotificationChannel("migration", name, NotificationManager.IMPORTANCE_LOW);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                // Creating a channel whose id already exists does not add a second one, so this
                // can run on every start.
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private void startBackgroundTasks() {
        // Resets the FormView service's selection each time the process starts.
        workerService.getValue().clearSelection();
    }

    private void updateSentryUser() {
        // Sends the account id to the analytics sink, or null when no account is stored.
        UserModel user = getAccount();
        if (user != null) {
            analyticsEventSink.getValue().setUserId(user.getId());
        } else {
            analyticsEventSink.getValue().setUserId(null);
        }
    }

    private void updateCrashReportUser() {
        UserModel user = getAccount();
        if (user != null) {
            // Crash reports get both the id and the name; with no account both are cleared.
            crashReportService.getValue().setUser(user.getId(), user.getName());
        } else {
            crashReportService.getValue().setUser(null, null);
        }

    }

    /**
     * getDatabaseHelper and getDB return the same helper, which is null until onCreate sets it.
     */
    public DatabaseOpenHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public DatabaseOpenHelper getDB() {
        return databaseHelper;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Not cleared on pause, so the reference can point to an activity that is finishing, which
        // showUpdateDialog checks for.
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onCreate() {
        // Timing starts before super so that the whole creation is measured.
        AppStartMetrics.onApplicationCreate(this);
        super.onCreate();
        // Set before Koin and the database, so anything they start can already use the static
        // context.
        appContext = this;

        // The modules must be loaded before any injected Lazy field below is read.
        startKoin(androidContext(KoinApplication.Companion.init(), this)
                .modules(AppModules.getAppModule(), ServiceModules.getServiceModule(),
                        FeatureModules.getCoreModule(),
                        FeatureModules.getSettingsModule(),
                        FeatureModules.getStatsModule(),
                        FeatureModules.getViewModelModule()));

        // The helper is held for the life of the process and released in onTerminate.
        databaseHelper = OpenHelperManager.getHelper(this, DatabaseOpenHelper.class);
        try {
            ChangeReasonLogs.init(databaseHelper);
        } catch (SQLException e) {
            RuntimeException exception = new RuntimeException(e);
            // The start-up measurement is closed before the exception ends creation.
            AppStartMetrics.onApplicationPostCreate(this);
            throw exception;
        }

        initAnalytics();
        analyticsEventSink.getValue().initialize(this);
        // Starts a file sync right away and schedules SyncWorker work.
        syncService.getValue().trigger();
        SyncWorker.scheduleSync(this);
        initRemoteConfig();
        setupRxErrorHandler();
        // Registered before the update check, so a resumed activity can already be recorded when
        // an answer arrives.
        this.registerActivityLifecycleCallbacks(this);

        // showUpdateDialog is called with the available version when the checker reports one.
        UpdateChecker checker = new UpdateChecker(AppUpdateManagerFactory.create(this), version -> showUpdateDialog(version));
        checker.checkForUpdates();

        startBackgroundTasks();
        updateSentryUser();
        updateCrashReportUser();

        createMigrationChannel();

        AppStartMetrics.onApplicationPostCreate(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only on emulators, so on devices the helper lives until the
        // process dies.
        OpenHelperManager.releaseHelper();
    }
}
