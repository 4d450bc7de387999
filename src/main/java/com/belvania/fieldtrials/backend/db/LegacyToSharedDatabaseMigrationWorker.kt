/*
 * Moves data from the legacy database into the shared stores, uploads it, then wipes the legacy
 * data, as a WorkManager job. A LegacyMigrationStore phase is saved after each stage, so a rerun
 * resumes where the last one stopped. doWork runs on the IO dispatcher. It seeds the current user,
 * the first tenant and, on the v2 path, the trial index. Then it syncs through SyncRepository or
 * ActualSyncService, clears the legacy tables and marks UPLOAD_DONE. Any exception escaping that
 * path is sent as a "migration_failed" analytics event and fails the work.
 */
package com.belvania.fieldtrials.backend.db

import android.content.Context
import android.content.SharedPreferences
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.belvania.fieldtrials.FieldTrialsApplication
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.mvvm.persistence.AppDatabase
import metrics.Analytics
import app.messages.android.ChangeReasonLogs
import app.messages.android.DateConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import app.migration.LegacyMigrationStore
import migration.MigrationPhase
import app.models.SiteIndexModel
import app.models.TenantModel
import app.models.TrialIndexModel
import app.models.UserModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent
import app.media.Settings
import app.sync.SyncRepository
import app.inappmessaging.storage.ContentProvider
import app.inappmessaging.storage.ListenerHolder
import app.inappmessaging.storage.ScheduleDao
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.belvania.fieldtrials.sync.infrastructure.BroadcastSender
import com.belvania.fieldtrials.sync.services.ActualSyncService
import org.koin.core.parameter.parametersOf
import analytics.AnalyticEvent
import analytics.AnalyticsEventSink
import app.trials.data.DataSource

class LegacyToSharedDatabaseMigrationWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params), KoinComponent {

    /**
     * Both DAOs are read from ChangeReasonLogs when the worker is constructed, rather than
     * injected lazily through Koin like the fields below.
     */
    private val tenantDao = ChangeReasonLogs.tenantTable
    private val userDao = ChangeReasonLogs.userDao

    private val settings: Settings by inject()
    /**
     * Its get() result is read once per run and chooses the v2 branch in both seeding and upload.
     */
    private val selectiveSyncEnabledStore: Analytics by inject()
    private val dataSource: DataSource by inject()
    private val listenerHolder: ListenerHolder by inject()
    private val contentProvider: ContentProvider by inject()
    private val scheduleDao: ScheduleDao by inject()
    private val syncRepository: SyncRepository by inject()
    private val eventSink: AnalyticsEventSink by inject()

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val store = LegacyMigrationStore(applicationContext)
        val isV2Enabled = selectiveSyncEnabledStore.get()
        try {
        // stays true when seeding already happened in an earlier run
        var tenantPresent = true

        // The phase is written only after seeding returns, so if seeding throws, the phase stays
        // NOT_STARTED and the next run seeds again.
        if (store.phase == MigrationPhase.NOT_STARTED) {
            tenantPresent = migrateLegacyData(isV2Enabled)
            // SEEDED_DONE is stored even when no tenant was found. For example, run one finds no
            // tenant and skips the upload. Run two starts with the phase at SEEDED_DONE, keeps
            // tenantPresent true and uploads.
            store.phase = MigrationPhase.SEEDED_DONE
        }

        if (store.phase != MigrationPhase.UPLOAD_DONE && tenantPresent) {
            if (isV2Enabled) {
                syncRepository.sync(true, false)
            } else {
                // Sync progress intents go out through LocalBroadcastManager, which delivers them
                // only inside this process.
                val broadcaster = object : BroadcastSender {
                    override fun send(intent: Intent) {
                        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                    }
                }
                // ActualSyncService is built by Koin with this broadcaster and a fresh
                // Default-dispatcher scope as constructor parameters.
                val syncWorker = get<ActualSyncService> {
                    parametersOf(broadcaster, CoroutineScope(Dispatchers.Default))
                }
                syncWorker.execute(
                    false, false
                )
            }

            // Clearing happens only after the sync call returns. If sync throws, the catch block
            // skips clearing and the phase stays SEEDED_DONE, so the upload is retried later.
            clearLegacyDatabase()
            settings.setSyncLastAttempt(null)
            store.phase = MigrationPhase.UPLOAD_DONE
        }
            Result.success()
        } catch (ex: Exception) {
            // Only the exception message is reported, not its type or stack trace.
            val param = mutableMapOf<String, Any?>(
                "message" to ex.message,
            )
            eventSink.trackEvent(AnalyticEvent.ErrorEvent("migration_failed", param))
            Result.failure()
        }
    }


    /**
     * Returns true only when a tenant row existed and was handed to contentProvider. A missing
     * user is skipped without affecting the result.
     */
    private fun migrateLegacyData(isV2Enabled:Boolean): Boolean {
        val currentUserId = settings.lastUserId
        val user = currentUserId?.let { userDao.queryForId(it) }
        user?.let {
            listenerHolder.setSource(UserModel(it.id, it.name, it.email))
        }

        // Only the first tenant row is used. An empty table leaves tenantsInserted false.
        val tenant = tenantDao.queryForAll().firstOrNull()
        var tenantsInserted = false
        tenant?.let {
            contentProvider.setSource(
                TenantModel(
                    it.id.toInt(), it.name, it.slug,
                    DateConverter.fromDate(it.expirationDate),
                    it.isFreeTrial, it.siteHasLocation,
                    it.allowPasswordLogin,
                    it.selectiveTrialSyncEnabled,
                    it.isCountryAndRegionMandatoryForSite,
                    emptyList()
                )
            )
            tenantsInserted = true
        }
        if(isV2Enabled) {
            // runBlocking waits for the first emission of the trials flow. The call is already on
            // an IO thread, so it does not block the main thread.
            val trials = runBlocking { dataSource.getAll().first() }
            scheduleDao.deleteSchedules (
                trials.map {
                    // Each trial becomes a TrialIndexModel with its sites mapped to
                    // SiteIndexModel. A null planting date and null customer or partner ids stay
                    // null.
                    TrialIndexModel(
                        it.trial.id.toInt(),
                        it.trial.name,
                        it.trial.cropName,
                        it.trial.cropId,
                        it.trial.description,
                        it.trial.trialTypeName,
                        it.trial.scheduledPlantingDate?.let { d -> DateConverter.fromDate(d) },
                        it.trial.version,
                        it.trial.syncEnabled,
                        it.sites.map { site ->
                            SiteIndexModel(
                                site.id,
                                site.name,
                                site.customer,
                                site.customerId?.toInt(),
                                site.partner,
                                site.partnerId?.toInt()
                            )
                        }
                    )
                }
            )
        }
        return tenantsInserted
    }


    private fun clearLegacyDatabase() {
            //clear legacy db
            val appDatabase: AppDatabase by KoinJavaComponent.inject(AppDatabase::class.java)
            val sharedPreferences: SharedPreferences by inject(named("app_settings"))
        // Every exception in this block is caught and dropped, so doWork goes on to reset the sync
        // attempt and mark UPLOAD_DONE.
        try {
            val context = FieldTrialsApplication.appContext as FieldTrialsApplication
            context.databaseHelper.clearTables()
            appDatabase.clearAllTables()
            //clear legacy shared pref
            val editor = sharedPreferences.edit()
            editor.remove("main_list_filters")
            // apply() writes the removal asynchronously and does not report failure.
            editor.apply()
        } catch (e: Exception) {  }
    }


    /**
     * Provides an ongoing notification on the "migration" channel with id 1001, shown when the
     * work runs in the foreground.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notification = NotificationCompat.Builder(applicationContext, "migration")
            .setSmallIcon(R.drawable.ic_stat_ft)
            .setContentTitle("Migrating data")
            .setContentText("Please wait…")
            .setOngoing(true)
            .build()
        return ForegroundInfo(1001, notification)
    }

}
