/*
 * Synchronises local data with the server in two phases, tenant data first and then each trial in
 * turn, and publishes progress as immutable State snapshots on a BehaviorSubject. startSync chains
 * syncTenantData and syncTrialData. Each trial's Completable marks its records to sync, gathers
 * local changes into a request, sends it, saves the response, marks the records synced and then
 * uploads the trial's files. Database work is subscribed on dbWriteScheduler and network calls are
 * observed on the io scheduler. Every stage reads the current State, copies it and emits it again,
 * so successful and failed trial ids build up across stages and drive progress and retries.
 */
package com.belvania.fieldtrials.mvvm.repository

import android.content.Context
import com.j256.ormlite.misc.TransactionManager
import com.elberix.evrivel.quicktrialscore.country.CountryViewModel
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitManager
import com.elberix.evrivel.quicktrialscore.models.DimensionMetaModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.SyncTenantRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequest
import com.elberix.evrivel.quicktrialscore.networking.models.response.CountryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.DimensionMetaResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.toAttributeMetaModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.toDimensionMetaModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTenant.SyncTenantResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.TrialAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.toDatasetDimensionMetaModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.toDatasetModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.toDimensionMetaModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.toBrameTorModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.toScheduledVisitModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.toScheduledVisitObservationModel
import com.elberix.evrivel.quicktrialscore.networking.utils.BaseRequestProvider
import com.elberix.evrivel.quicktrialscore.sync.database.DatabaseUploader
import com.elberix.evrivel.quicktrialscore.sync.exceptions.InvalidTokenException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.TokenTimeoutException
import com.belvania.fieldtrials.FieldTrialsApplication
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.analytics.AnalyticEvents
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.backend.db.models.AbstractModelWithDimensions
import com.belvania.fieldtrials.backend.db.models.UploadableFile
import com.belvania.fieldtrials.backend.db.models.confirmFileUpload
import com.belvania.fieldtrials.backend.db.models.getFileUploadResponse
import com.belvania.fieldtrials.managers.FileManager
import com.belvania.fieldtrials.managers.Settings
import com.belvania.fieldtrials.mvvm.base.addTo
import com.belvania.fieldtrials.mvvm.base.andThenIf
import com.belvania.fieldtrials.mvvm.base.doOnAnyEnd
import com.belvania.fieldtrials.mvvm.base.filterIf
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.fetchChangeReasonsForTrial
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toFeedbackAPIModel
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toSyncTrialRequestDimensionAPIModel
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toSyncTrialRequestExtraAPIModel
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toSyncTrialRequestExtraLogAPIModel
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toSyncTrialRequestFactAPIModel
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toSyncTrialRequestFactLogAPIModel
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toSyncTrialRequestPlotAPIModel
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toVisitAPIModel
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toVisitLogAPIModel
import com.belvania.fieldtrials.mvvm.network.AppServerInterface
import com.belvania.fieldtrials.mvvm.network.interceptors.NoConnectivityException
import com.belvania.fieldtrials.mvvm.persistence.models.TrialWithSitesDataModel
import com.belvania.fieldtrials.mvvm.persistence.daos.TrialIndexDao
import com.belvania.fieldtrials.mvvm.ui.sync.SyncSelectiveActivity
import com.belvania.fieldtrials.sync.DatabaseUploadChecker
import com.belvania.fieldtrials.sync.SyncFileDownload
import com.belvania.fieldtrials.sync.SyncStateUtils
import com.belvania.fieldtrials.sync.api.data.Device
import com.belvania.fieldtrials.sync.api.data.SyncExtra
import com.belvania.fieldtrials.sync.api.data.SyncExtraLog
import com.belvania.fieldtrials.sync.api.data.SyncFact
import com.belvania.fieldtrials.sync.api.data.SyncFactLog
import com.belvania.fieldtrials.sync.api.data.SyncVisit
import com.belvania.fieldtrials.sync.api.data.SyncVisitLog
import com.belvania.fieldtrials.sync.api.data.SyncWriteDimension
import com.belvania.fieldtrials.sync.api.data.SyncWriteFeedback
import com.belvania.fieldtrials.sync.api.data.SyncWritePlot
import com.belvania.fieldtrials.utils.Dao
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.io.File
import java.sql.SQLException
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.rx3.rxCompletable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import org.koin.java.KoinJavaComponent

/**
 * Several collaborators are internal rather than private. This lets module-level helpers that
 * receive this repository as a parameter (syncTenantDataWriter, saveTrialMetas, the uploadFile*
 * steps) use them.
 */
class SyncRepository(
    internal val api: AppServerInterface,
    private val trialIndexDao: TrialIndexDao,
    internal val resourceProvider: ResourceProviderInterface,
    internal val baseRequestProvider: BaseRequestProvider,
    private val dbWriteScheduler: Scheduler,
    private val trialListRepository: TrialListRepositoryInterface,
    private val databaseUploader: DatabaseUploader,
    internal val derivedTraitManager: DerivedTraitManager,
    internal val countryViewModel: CountryViewModel,
    private val databaseUploadChecker: DatabaseUploadChecker,
    internal val analytics: EvriVelAnalyticsInterface
) : SyncRepositoryInterface {
    private val TAG = SyncRepository::class.java.simpleName

    /**
     * Starts with a default State whose status is FINISHED. Every update copies the current value
     * and changes only the named fields, so all other fields carry over between steps and between
     * syncs.
     */
    override val syncStateSubject = BehaviorSubject.createDefault(State())
    /**
     * Replaced in cancelSync rather than cleared, because an RxJava CompositeDisposable that has
     * been disposed immediately disposes anything added to it later.
     */
    private var disposables: CompositeDisposable = CompositeDisposable()
    /**
     * Set only by a full tenant sync. getTrialDimensionMetas appends it to every later trial's
     * metas. While it is null, trials get only their own dimension metas.
     */
    private var systemDimensionMetas: List<DimensionMetaResponse>? = null

    /**
     * Returns true only when all three conditions hold: the server asked for an upload, the sync
     * screen is active, and databaseUploadChecker allows it for this device.
     */
    @Suppress("BooleanMethodIsAlwaysInverted")
    private fun shouldUploadDatabase(apiModel: SyncTenantResponse): Boolean {
        val deviceId = Device(FieldTrialsApplication.getInstance()).device_identifier
        val allowByChecker = databaseUploadChecker.shouldUploadDatabase(deviceId)
        if (!allowByChecker) {
            analytics.logEvent(
                AnalyticEvents.TaskEvent(
                    "skip_database_upload",
                    mutableMapOf("device_id" to deviceId)
                )
            )
        }
        // The checker is evaluated before this expression. The skip event is therefore logged
        // whenever the checker refuses, even when the server flag or the screen check would have
        // ruled out the upload anyway.
        return apiModel.shouldUploadDatabase && SyncSelectiveActivity.isSyncScreenActive() && allowByChecker
    }

    override fun startSync(
        changedIds: Map<String, Boolean>,
        uploadOnly: Boolean,
        retryOnly: Boolean
    ) {
        // Any running sync is disposed first, so calling startSync again replaces it instead of
        // running two chains side by side.
        cancelSync()
        // The tenant phase is skipped only on a retry whose previous run finished the tenant
        // phase. Example: retryOnly=true with tenantSyncDone=true goes straight to the trials.
        // retryOnly=false always runs the tenant phase.
        val syncTenant = if (retryOnly) syncStateSubject.value?.tenantSyncDone != true else true
        // Both phase Completables are built here, but neither starts work before subscribe. The
        // tenant phase is chained in through andThenIf with syncTenant as its condition.
        val disposable = Completable.complete()
            .andThenIf(
                syncTenant,
                syncTenantData(uploadOnly)
            ).andThen(
                syncTrialData(
                    changedIds,
                    uploadOnly,
                    retryOnly
                )
            )
            .doOnSubscribe {
                // Clears messages and the percentage for the new run. Status, tenantSyncDone,
                // trial counts and the successful and failed id lists are left as the previous run
                // set them.
                val newState = (syncStateSubject.value ?: State()).copy(
                    message = "",
                    subMessage = "",
                    errorMessage = "",
                    progressPercentage = -1,
                    uploadOnly = uploadOnly
                )
                syncStateSubject.onNext(newState)
            }
            .doOnAnyEnd {
                // After either outcome of a full sync, trialListRepository is told which trials
                // succeeded, but only when at least one id is in successfulIds.
                if (!uploadOnly) {
                    syncStateSubject.value?.successfulIds?.takeIf { it.isNotEmpty() }?.let {
                        trialListRepository.onSyncFinished(it)
                    }
                }
            }
            .subscribe({
                // Reached only when both phases completed without error. With concatDelayError
                // this means every trial succeeded.
                val newState = (syncStateSubject.value ?: State()).copy(
                    status = State.Status.FINISHED,
                    message = resourceProvider.getString(R.string.sel_sync_step_finished),
                    errorMessage = ""
                )
                // The last-successful-sync time and the file download mark are recorded only for
                // full syncs, not for upload-only runs.
                if (!uploadOnly) {
                    Settings.getInstance().setLastSuccessfulSync(Date())
                    SyncFileDownload.instance().mark()
                }
                syncStateSubject.onNext(newState)
                analytics.logEvent(AnalyticEvents.TaskEvent("v2_sync_finished"))
            }, {
                // Only connectivity and token errors replace the state here. Any other error keeps
                // the SYNC_ERROR state already set by the phase's own doOnError handler.
                getErrorState(it)?.let { newState ->
                    syncStateSubject.onNext(newState)
                }
                analytics.logEvent(
                    AnalyticEvents.TaskEvent(
                        "v2_sync_exception",
                        mutableMapOf("reason" to it)
                    )
                )
            })
        // Adding the subscription to disposables is what lets cancelSync stop it.
        disposable.addTo(disposables)
    }

    /**
     * Maps NoConnectivityException to NETWORK_ERROR, and InvalidTokenException or
     * TokenTimeoutException to REAUTHENTICATION_NEEDED. Every other throwable gives null, so the
     * caller emits nothing.
     */
    private fun getErrorState(error: Throwable): State? {
        var newState: State? = null
        if (error is NoConnectivityException) {
            newState = (syncStateSubject.value ?: State()).copy(
                status = State.Status.NETWORK_ERROR,
                errorMessage = resourceProvider.getString(R.string.sel_sync_error_no_connectivity)
            )
        } else if (error is InvalidTokenException || error is TokenTimeoutException) {
            newState = (syncStateSubject.value ?: State()).copy(
                status = State.Status.REAUTHENTICATION_NEEDED,
                errorMessage = resourceProvider.getString(R.string.sel_sync_error_session_expired_log_in)
            )
        }
        return newState
    }

    /**
     * Stops the running chain without emitting a new State, so subscribers keep whatever status
     * was last published.
     */
    override fun cancelSync() {
        // Disposing is skipped when nothing was added or the composite is already disposed. A
        // fresh composite is created in every case.
        if (disposables.size() > 0 && !disposables.isDisposed) {
            disposables.dispose()
        }
        disposables = CompositeDisposable()
    }

    /**
     * The device is read as soon as this method is called. The feedback list is fetched inside
     * defer at subscription time, so feedback written between building and subscribing is still
     * sent.
     */
    private fun getTenantData(uploadOnly: Boolean): Single<SyncTenantResponse> {
        val device = baseRequestProvider.request.device
        // The feedback entries travel with the tenant request, together with the uploadOnly flag.
        return Single.defer {
            val feedbacks = SyncWriteFeedback.fetch().map { toFeedbackAPIModel(it) }
            api.getTenantData(SyncTenantRequest(device, feedbacks, uploadOnly))
        }
    }

    /**
     * Order: mark tenant records to sync in a transaction, fetch tenant data, optionally upload
     * the database, save tenant data and countries in one transaction (full syncs only), then mark
     * the tenant records synced. A failure at any step leaves markTenantRecordsSynced unrun.
     */
    private fun syncTenantData(uploadOnly: Boolean): Completable {
        return doInTransaction {
            analytics.logEvent(AnalyticEvents.TaskEvent("v2_sync_mark_tenant_records_to_sync"))
            SyncStateUtils.markTenantRecordsToSync()
            updateTenantStep(TENANT_STEP_MAKING_REQUEST)
        }.subscribeOn(dbWriteScheduler)
            .observeOn(Schedulers.io())
            .andThen(getTenantData(uploadOnly))
            .flatMap {
                // The sub-step moves to "uploading db" even when shouldUploadDatabase turns out
                // false and no upload happens.
                updateTenantStep(TENANT_STEP_UPLOADING_DB)
                analytics.logEvent(AnalyticEvents.TaskEvent("v2_sync_got_tenant_data_from_server"))
                // uploadDataBase ends in onErrorComplete, so a failed upload does not fail the
                // tenant sync.
                if (shouldUploadDatabase(it)) {
                    uploadDataBase().andThen(Single.just(it))
                } else {
                    Single.just(it)
                }
            }.observeOn(dbWriteScheduler)
            .flatMapCompletable {
                updateTenantStep(TENANT_STEP_SAVING_DATA)
                analytics.logEvent(AnalyticEvents.TaskEvent("v2_sync_parsed_tenant_data"))

                // Upload-only runs send local changes but discard the tenant response.
                // systemDimensionMetas keeps its previous value.
                if (uploadOnly) {
                    Completable.complete()
                } else {
                    // Stored before the save so the trial phase of the same run can append these
                    // metas to each trial.
                    systemDimensionMetas = it.dimensionMetas
                    // The writer and updateCountries share one transaction. An error from either
                    // rolls back both, as the two-argument doInTransaction describes.
                    doInTransaction(syncTenantDataWriter(this, it), updateCountries(it.countries))
                        .observeOn(Schedulers.io())
                }
            }
            .andThen(doInTransaction {
                // Runs in its own transaction, only after the save (or the upload-only skip) has
                // completed.
                analytics.logEvent(AnalyticEvents.TaskEvent("v2_sync_mark_records_synced"))
                SyncStateUtils.markTenantRecordsSynced()
            })
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // tenantSyncDone is reset when the phase starts. If the phase fails part-way, a
                // later retry runs the tenant phase again.
                val newState = (syncStateSubject.value ?: State()).copy(
                    status = State.Status.SYNC_TENANT,
                    message = resourceProvider.getString(R.string.sel_sync_step_syncing_tenant_data),
                    progressPercentage = -1,
                    tenantSyncDone = false
                )
                syncStateSubject.onNext(newState)
            }
            .doOnError {
                // The error still propagates to startSync, whose handler may overwrite this with a
                // network or re-authentication state.
                val newState = (syncStateSubject.value ?: State()).copy(
                    status = State.Status.SYNC_ERROR,
                    errorMessage = resourceProvider.getString(R.string.sel_sync_error_failed_tenant_sync)
                )
                syncStateSubject.onNext(newState)
                analytics.logEvent(
                    AnalyticEvents.TaskEvent(
                        "v2_sync_tenant_exception",
                        mutableMapOf("reason" to it)
                    )
                )
            }
            .doOnComplete {
                // This flag is what lets a retryOnly sync skip the tenant phase next time.
                val newState = (syncStateSubject.value ?: State()).copy(
                    tenantSyncDone = true
                )
                syncStateSubject.onNext(newState)
                analytics.logEvent(AnalyticEvents.TaskEvent("v2_sync_received_and_saved_tenant"))
            }
    }

    /**
     * Builds one (trialId, flag) pair per trial, and syncTrial receives the flag as
     * deleteRelatedWhenDone. Example: trials A and B have sync enabled and C does not; changes are
     * {B:false, C:true, D:false}. The start list is [(A,false),(B,false)]. The changes map to
     * (B,true), (C,false), (D,true). The result is [(A,false),(B,true),(C,false),(D,true)].
     */
    private fun getTrialIdUploadOnlyFlagPairs(
        trialList: List<TrialWithSitesDataModel>,
        changes: Map<String, Boolean>
    ): List<Pair<String, Boolean>> {
        // Trials whose syncEnabled is false are left out here unless they appear in changes.
        return mutableListOf<Pair<String, Boolean>>().also {
            // All Ids to sync flag as Sync Only (False)
            it.addAll(trialList.filter { trialWithSites -> trialWithSites.trial.syncEnabled }.map { trialWithSites -> trialWithSites.trial.id to false })
            // Items marked for Unsync are Upload Only (True)
            val itemsMarkedForUnsync = changes.map { change -> change.key to change.value.not() }
            // A change for an id already in the list replaces that entry in place, so list order
            // is kept. Ids not yet present are appended at the end.
            itemsMarkedForUnsync.forEach { idToFlag ->
                val listIndex = it.indexOfFirst { existing -> existing.first == idToFlag.first }
                // Only the first entry with the same id is replaced. The list built above holds at
                // most one entry per trial id unless the DAO returns duplicates.
                if (listIndex == -1) it.add(idToFlag) else it[listIndex] = idToFlag
            }
        }
    }

    /**
     * Syncs the trials one after another. A failing trial does not stop the ones after it, and the
     * combined error surfaces only after all have run.
     */
    private fun syncTrialData(
        changedIds: Map<String, Boolean>,
        uploadOnly: Boolean,
        retryOnly: Boolean
    ): Completable {
        // The trial list query is subscribed on dbWriteScheduler, and the pair building in map
        // runs there too.
        return trialIndexDao.getAll()
            .subscribeOn(dbWriteScheduler)
            .map { trialList -> getTrialIdUploadOnlyFlagPairs(trialList, changedIds) }
            .flatMapCompletable { trialIdToUploadOnlyFlag ->
                val trialIds = trialIdToUploadOnlyFlag.map { it.first }
                // failedIds come from the previous run's State. startSync does not clear them.
                val failedIds = syncStateSubject.value?.failedIds ?: listOf()
                // A retry with no recorded failures syncs every trial again instead of none.
                val useFailedIds = retryOnly && failedIds.isNotEmpty()
                // The pairs pass through syncTrialDataFilter(failedIds) only when useFailedIds
                // holds. Otherwise all pairs are kept.
                val completableList = trialIdToUploadOnlyFlag.filterIf(
                    useFailedIds,
                    syncTrialDataFilter(failedIds)
                ).map {
                    val trialId = it.first
                    // Computed from the unfiltered list, so on a retry the other ids still include
                    // trials that are not being synced this time.
                    val others = trialIds - trialId
                    syncTrial(trialId, others, uploadOnly, it.second)
                }

                // concatDelayError subscribes each trial only after the previous one ends, whether
                // it succeeded or failed, and then reports the collected error at the end.
                Completable.concatDelayError(completableList)
                    .doOnSubscribe(syncTrialDataSubscribe(this, completableList))
            }
            .doOnSubscribe {
                // Emitted when the trial query is subscribed, before any single trial's
                // doOnSubscribe.
                val newState = (syncStateSubject.value ?: State()).copy(
                    status = State.Status.SYNC_TRIAL,
                )
                syncStateSubject.onNext(newState)
            }
            .doOnError {
                // Uses the failedIds and trialCount that the per-trial handlers have already
                // accumulated. Example: 2 failures out of 5 trials produce the "2 of 5" style
                // message.
                val state = syncStateSubject.value ?: State()
                val newState = state.copy(
                    status = State.Status.SYNC_ERROR,
                    errorMessage = resourceProvider.getString(
                        R.string.sel_sync_error_failed_trial_sync,
                        state.failedIds.size,
                        state.trialCount
                    )
                )
                syncStateSubject.onNext(newState)
            }
    }

    /**
     * Order: mark records in a transaction, collect the request, call the API, save the response
     * (full syncs only), mark records synced, then upload files. The State gains this trialId in
     * successfulIds or failedIds depending on the outcome.
     */
    private fun syncTrial(
        trialId: String,
        otherTrialIds: List<String>,
        uploadOnly: Boolean,
        deleteRelatedWhenDone: Boolean
    ): Completable {
        // Marking runs on dbWriteScheduler. collectSyncData is subscribed after the marking
        // completes, on that same thread.
        return doInTransaction {
            analytics.logEvent(
                AnalyticEvents.TaskEvent(
                    "v2_sync_mark_trial_records_to_sync",
                    mutableMapOf("trial_id" to trialId)
                )
            )
            SyncStateUtils.markTrialRecordsToSync(trialId)
        }.subscribeOn(dbWriteScheduler)
            .andThen(collectSyncData(trialId, uploadOnly))
            .observeOn(Schedulers.io())
            .flatMap {
                // The request runs on an io thread after observeOn(Schedulers.io()).
                updateStep(STEP_MAKING_REQUEST)
                api.syncTrial(trialId, it)
            }
            .observeOn(dbWriteScheduler)
            .flatMapCompletable {
                // Saving happens on dbWriteScheduler. The upload-only branch skips it entirely.
                updateStep(STEP_SAVING_DATA)
                analytics.logEvent(
                    AnalyticEvents.TaskEvent(
                        "v2_sync_got_trial_data",
                        mutableMapOf("trial_id" to trialId)
                    )
                )
                // Only a ChangedTrial response carries trial data. Other response variants skip
                // the meta save but still pass through syncTrialSave.
                if (uploadOnly) {
                    analytics.logEvent(
                        AnalyticEvents.TaskEvent(
                            "v2_sync_skip_trial_save_delete",
                            mutableMapOf("trial_id" to trialId)
                        )
                    )
                    Completable.complete()
                } else {
                    (it as? SyncTrialResponse.ChangedTrial)?.trial?.let { trialData ->
                        val trialMeasurementMetas = getTrialMeasurementMetas(trialData)
                        // All metas are mapped from the response before any write, so a mapping
                        // exception fails the trial before saveTrialMetas runs.
                        val trialObservations = getTrialObservations(trialData)
                        val datasets = getTrialDatasets(trialData)
                        val scheduledVisits = getTrialScheduledVisits(trialData)
                        val datasetDimensionMetas = getTrialDatasetDimensionMetas(trialData)
                        val attributeMetas = getAttributeMetas(trialData)
                        val dimensionMetas = getTrialDimensionMetas(trialData)
                        // runBlocking holds the dbWriteScheduler thread until the suspending save
                        // finishes. This save is outside the transaction opened just below, so a
                        // later syncTrialSave failure does not undo it.
                        runBlocking {
                            saveTrialMetas(
                                this@SyncRepository,
                                trialMeasurementMetas,
                                datasets,
                                scheduledVisits,
                                trialObservations,
                                dimensionMetas,
                                attributeMetas,
                                datasetDimensionMetas
                            )
                        }
                    }
                    // The response is saved in one transaction together with otherTrialIds and the
                    // deleteRelatedWhenDone flag.
                    doInTransaction(
                        syncTrialSave(
                            this, trialId, it, otherTrialIds, deleteRelatedWhenDone
                        )
                    )
                }
            }
            .andThen(doInTransaction {
                // Records are marked synced only after a successful save, or right after the
                // request in upload-only mode.
                analytics.logEvent(
                    AnalyticEvents.TaskEvent(
                        "v2_sync_mark_trial_records_synced",
                        mutableMapOf("trial_id" to trialId)
                    )
                )
                SyncStateUtils.markTrialRecordsSynced(trialId)
                // Fact validity and optional-fact flags are recomputed only on full syncs, since
                // upload-only runs write nothing new.
                if (!uploadOnly) {
                    AbstractModelWithDimensions.ValidRecordFilter.markInvalidFacts()
                    AbstractModelWithDimensions.markOptionalFacts(null)
                }
            })
            .andThen(uploadFiles(trialId))
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // doOnSubscribe runs when concatDelayError subscribes this trial, so ids already
                // finished count toward the position shown.
                val state = syncStateSubject.value ?: State()
                // Position of this trial in the run. Example: 2 succeeded and 1 failed gives trial
                // 4.
                val trialCount = state.successfulIds.size + state.failedIds.size + 1
                // Example: position 4 with state.trialCount 10 gives 40 percent.
                val percentage = (trialCount.toDouble() / state.trialCount.toDouble() * 100).toInt()
                val newState = state.copy(
                    status = State.Status.SYNC_TRIAL,
                    message = resourceProvider.getString(
                        R.string.sel_sync_step_syncing_trial_data,
                        trialCount,
                        state.trialCount
                    ),
                    errorMessage = "",
                    progressPercentage = percentage,
                    progressStep = 0
                )
                syncStateSubject.onNext(newState)
                analytics.logEvent(
                    AnalyticEvents.TaskEvent(
                        "v2_sync_start_syncing_trial_data",
                        mutableMapOf("trial_id" to trialId)
                    )
                )
            }
            .doOnError {
                // File upload comes before this handler in the chain, so a file upload error also
                // marks the trial as failed even though its data was saved.
                val state = syncStateSubject.value ?: State()
                // Appends without checking for duplicates. On a retry the failed id is added again
                // if it fails again.
                val failedTrials = state.failedIds + trialId
                var newState = state.copy(
                    errorMessage = resourceProvider.getString(
                        R.string.sel_sync_error_failed_trial_sync,
                        failedTrials.size,
                        state.trialCount
                    ),
                    failedIds = failedTrials
                )
                syncStateSubject.onNext(newState)
                analytics.logEvent(
                    AnalyticEvents.TaskEvent(
                        "v2_sync_syncing_trial_exception",
                        mutableMapOf("trial_id" to trialId, "reason" to it)
                    )
                )
            }
            .doOnComplete {
                // A retried trial that now succeeds is added here. failedIds is left unchanged.
                val state = syncStateSubject.value ?: State()
                val newState = state.copy(successfulIds = state.successfulIds + trialId)
                syncStateSubject.onNext(newState)
                analytics.logEvent(
                    AnalyticEvents.TaskEvent(
                        "v2_sync_received_and_saved_trial",
                        mutableMapOf("trial_id" to trialId)
                    )
                )
            }
    }

    /**
     * Uploads both database files with a label for each, logging start, failure and end.
     * onErrorComplete turns any failure into completion, so callers never see an upload error.
     */
    private fun uploadDataBase(): Completable {
        // rxCompletable runs the suspending upload as a Completable and completes when
        // uploadAndVerify returns.
        return rxCompletable {
            // Get databases to upload
            val context: Context by KoinJavaComponent.inject(Context::class.java)
            // The Koin delegate resolves Context lazily, on this first use.
            val oldDbPath = context.getDatabasePath(DatabaseOpenHelper.DATABASE_NAME)
            val newDbPath = context.getDatabasePath("evrivel-database.db")
            // Keys are file paths and values are the labels passed to uploadAndVerify.
            val dbFiles = mapOf(
                oldDbPath.path to "v1_wm",
                newDbPath.path to "v2_wm",
            )
            // Upload db
            databaseUploader.uploadAndVerify(dbFiles)
        }
            .subscribeOn(Schedulers.io())
            .doOnSubscribe {
                // Switches the status to SYNC_UPLOAD_DATABASE. The tenant phase does not switch it
                // back, so the trial phase sets SYNC_TRIAL itself.
                val newState = (syncStateSubject.value ?: State()).copy(
                    status = State.Status.SYNC_UPLOAD_DATABASE,
                    message = resourceProvider.getString(R.string.sel_sync_step_uploading_db)
                )
                syncStateSubject.onNext(newState)
                analytics.logEvent(AnalyticEvents.TaskEvent("v2_database_upload_start"))
            }
            .doOnError {
                analytics.logEvent(
                    AnalyticEvents.TaskEvent(
                        "v2_database_upload_failed",
                        mutableMapOf("reason" to (it.message ?: ""))
                    )
                )
            }
            .doOnComplete {
                analytics.logEvent(AnalyticEvents.TaskEvent("v2_database_upload_end"))
            }
            .onErrorComplete()
    }

    /**
     * Completion depends on confirmUploadFinishedWork signalling the emitter from the launched IO
     * coroutine.
     */
    private fun confirmUploadFinished(filesCount: Int) = Completable.create { emitter ->
        CoroutineScope(Dispatchers.IO).launch {
            confirmUploadFinishedWork(this@SyncRepository, filesCount, emitter)
        }
    }

    /**
     * Queries the trial's pending extra and fact files, uploads each through a get-response,
     * upload, confirm and finalise sequence, and then confirms the whole batch with the file
     * count.
     */
    private fun uploadFiles(trialId: String): Completable {
        return Single.create<List<UploadableFile>> { emitter ->
            try {
                // The queries run on the thread that subscribes this Single, which is
                // dbWriteScheduler after markTrialRecordsSynced.
                val extraFiles = Dao.extra.queryFileToUploadForTrial(trialId)
                val factFiles = Dao.fact.queryFileToUploadForTrial(trialId)

                // Extra files come before fact files, and they are uploaded in that order.
                emitter.onSuccess(extraFiles + factFiles)
            } catch (e: Exception) {
                analytics.logEvent(
                    AnalyticEvents.TaskEvent(
                        "v2_sync_error_fetching_files",
                        mutableMapOf("reason" to e)
                    )
                )
                // The failure fails the trial through syncTrial's doOnError.
                emitter.onError(e)
            }
        }
            .flatMapCompletable { filesToUpload ->
                val completables = filesToUpload.map { file ->
                    getFileUploadResponse(file, baseRequestProvider.request, api)
                        .flatMapCompletable(uploadFileStep1(file, this))
                        .andThen(confirmFileUpload(file, baseRequestProvider.request, api))
                        .flatMapCompletable(uploadFileStep2(this, trialId, file))
                        .doOnSubscribe(uploadFileSubscribe(this))
                        .doOnError(uploadFileError(this))
                        .doOnComplete {
                            // progressStep 3 and a per-file counter track image progress.
                            // imagesCount is presumably set by uploadAllSubscribe.
                            val state = syncStateSubject.value ?: State()
                            val newState =
                                state.copy(progressStep = 3, imagesDone = state.imagesDone + 1)
                            syncStateSubject.onNext(newState)
                        }
                }

                // Files upload one after another, and later files still run after a failure.
                // confirmUploadFinished runs only if all of them succeed. With an empty list,
                // concatDelayError completes at once and confirmUploadFinished(0) still runs.
                Completable.concatDelayError(completables)
                    .andThen(confirmUploadFinished(completables.size))
                    .doOnSubscribe(uploadAllSubscribe(this, completables))
                    .doOnError(uploadAllError(this))
                    .doOnComplete {
                        // Image counters are cleared only on success. After an error they keep
                        // their last values.
                        val newState = (syncStateSubject.value ?: State()).copy(
                            subMessage = "",
                            imagesCount = 0,
                            imagesDone = 0
                        )
                        syncStateSubject.onNext(newState)
                    }
            }
    }

    /**
     * Sends the raw file to a pre-signed upload URL with headers supplied by the server.
     */
    internal fun uploadToCloudStorage(
        file: File,
        uploadUrl: String,
        headers: List<String>
    ): Completable {
        // The MIME type is derived from the file name only, not the file content.
        val fileMIMEType = FileManager.getFileMIMEType(file.name)
        val fileRequestBody = file.asRequestBody(fileMIMEType.toMediaType())
        // Each header must be "Name: value" and is split at its first colon. "Content-Type: image/jpeg"
        // becomes ("Content-Type", "image/jpeg"), and a value that itself contains a colon is kept
        // whole. A header without a colon is dropped. With repeated names, toMap keeps the last
        // one.
        val headersMap = headers.mapNotNull {
            val parts = it.split(":", limit = 2)
            if (parts.size != 2) null else parts[0].trim() to parts[1].trim()
        }.toMap()

        // The request body streams from the file when the call is made, so the file must still
        // exist at subscription time.
        return api.uploadToCloudStorage(uploadUrl, headersMap, fileRequestBody)
    }

    /**
     * Gathers every pending local change for one trial into a single request. Any throwable during
     * the reads fails the Single and, through syncTrial, the trial.
     */
    private fun collectSyncData(
        trialId: String,
        uploadOnly: Boolean
    ): Single<SyncTrialRequest> {
        // Single.create runs all reads synchronously on the subscribing thread.
        return Single.create<SyncTrialRequest> {
            try {
                // Sub-step 1 is announced before any reads, so it shows even if a read then fails.
                updateStep(STEP_GATHERING_DATA)

                analytics.logEvent(
                    AnalyticEvents.TaskEvent(
                        "v2_sync_collect_data",
                        mutableMapOf("trial_id" to trialId)
                    )
                )

                // The cast fails with ClassCastException if the application is another type. The
                // catch below turns that into onError.
                val db = (FieldTrialsApplication.getInstance() as FieldTrialsApplication).db
                // Device and app version come from the shared base request that getTenantData also
                // uses.
                val baseData = baseRequestProvider.request
                val device = baseData.device
                val appVersion = baseData.appVersion
                // These fetches take the database helper explicitly. The visit, visit log and
                // change reason fetches below do not.
                val dimensions = SyncWriteDimension.fetchForTrial(db, trialId)
                    .map { toSyncTrialRequestDimensionAPIModel(it) }
                val facts = SyncFact.fetchForTrial(db, trialId)
                    .map { toSyncTrialRequestFactAPIModel(it) }
                val factLogs = SyncFactLog.fetchForTrial(db, trialId)
                    .map { toSyncTrialRequestFactLogAPIModel(it) }
                val extras = SyncExtra.fetchForTrial(db, trialId)
                    .map { toSyncTrialRequestExtraAPIModel(it) }
                val extraLogs = SyncExtraLog.fetchForTrial(db, trialId)
                    .map { toSyncTrialRequestExtraLogAPIModel(it) }
                val plots = SyncWritePlot.fetchForTrial(db, trialId)
                    .map { toSyncTrialRequestPlotAPIModel(it) }
                // Visits and visit logs are fetched by trial id only.
                val visits = SyncVisit.fetchForTrial(trialId).map { toVisitAPIModel(it) }
                val visitLogs = SyncVisitLog.fetchForTrial(trialId).map { toVisitLogAPIModel(it) }
                val changeReasons = fetchChangeReasonsForTrial(trialId)

                it.onSuccess(
                    SyncTrialRequest(
                        device,
                        appVersion,
                        uploadOnly,
                        dimensions,
                        plots,
                        visits,
                        visitLogs,
                        facts,
                        factLogs,
                        extras,
                        extraLogs,
                        changeReasons
                    )
                )
            } catch (throwable: Throwable) {
                // Catching Throwable rather than Exception also routes Errors into the Single
                // instead of throwing them on the scheduler thread.
                it.onError(throwable)
            }
        }
    }

    /**
     * Runs callback in an ORMLite transaction on the subscribing thread. callInTransaction commits
     * if the callback returns and rolls back if it throws, and the Completable signals only after
     * that.
     */
    private fun doInTransaction(callback: (db: DatabaseOpenHelper) -> Unit): Completable {
        // Nothing runs until subscription, so building the Completable has no side effects.
        return Completable.create { emitter ->
            val db = (FieldTrialsApplication.getInstance() as FieldTrialsApplication).db
            // Exceptions from the callback reach the catch after ORMLite has rolled back.
            try {
                // The callback's return value is ignored. Only its completion or exception
                // matters.
                TransactionManager.callInTransaction(db.connectionSource) {
                    callback(db)
                }
                // Completion is signalled only after the commit succeeded.
                emitter.onComplete()
            } catch (throwable: Throwable) {
                emitter.onError(throwable)
            }
        }
    }

    // Runs the callback and waits for [other] in the same transaction; an error in [other] rolls it back.
    private fun doInTransaction(
        callback: (db: DatabaseOpenHelper) -> Unit,
        other: Completable
    ): Completable {
        // Nothing runs until subscription.
        return Completable.create { emitter ->
            val db = (FieldTrialsApplication.getInstance() as FieldTrialsApplication).db
            try {
                // Callback and other run inside one transaction, and completion is signalled after
                // the commit. An error from
                // other is rethrown as SQLException so callInTransaction rolls back the callback's
                // writes too. Only the message survives; the original exception type and stack
                // trace are lost.
                TransactionManager.callInTransaction(db.connectionSource) {
                    // The callback's writes come first, then other runs while the transaction is
                    // still open.
                    callback(db)
                    // Holds other's error, because throwing inside the onError lambda would not
                    // leave blockingSubscribe.
                    var error: Throwable? = null
                    // Blocks the transaction thread until other completes or fails.
                    other.blockingSubscribe({}, { error = it })
                    // The check runs only after blockingSubscribe has returned.
                    if (error != null) {
                        throw SQLException(error!!.message)
                    }
                }
                emitter.onComplete()
            } catch (throwable: Throwable) {
                emitter.onError(throwable)
            }
        }
    }

    /**
     * runBlocking holds the subscribing thread until updateCountriesWork returns. Completion is
     * whatever that function signals on the emitter.
     */
    private fun updateCountries(countries: List<CountryAPIModel>): Completable {
        // When used as the other argument of doInTransaction, this runs on the transaction's
        // thread through blockingSubscribe.
        return Completable.create { emitter -> runBlocking { updateCountriesWork(this@SyncRepository, countries, emitter) } }
    }

    /**
     * Sets the trial sub-step message and progressStep. Steps 1 to 3 map to messages, and any
     * other value gives an empty message but is still stored as progressStep.
     */
    private fun updateStep(step: Int) {
        // Example: STEP_MAKING_REQUEST (2) shows the sync-request message with progressStep 2.
        val subMsg = when (step) {
            STEP_GATHERING_DATA -> resourceProvider.getString(R.string.sync_step_gathering_data)
            STEP_MAKING_REQUEST -> resourceProvider.getString(R.string.sync_step_sync_request)
            STEP_SAVING_DATA -> resourceProvider.getString(R.string.sync_step_saving_data)
            else -> ""
        }

        // Status and percentage are untouched, so these calls only refine the message shown by
        // syncTrial's doOnSubscribe.
        val newState = (syncStateSubject.value ?: State()).copy(
            subMessage = subMsg,
            progressStep = step
        )
        syncStateSubject.onNext(newState)
    }

    /**
     * Same scheme for the tenant phase. Step 1 shows the gathering-data message even though it is
     * set just before the tenant request.
     */
    private fun updateTenantStep(step: Int) {
        // Tenant and trial steps share the values 1 to 3, so progressStep alone does not tell
        // which phase is running. status does.
        val subMsg = when (step) {
            TENANT_STEP_MAKING_REQUEST -> resourceProvider.getString(R.string.sync_step_gathering_data)
            TENANT_STEP_UPLOADING_DB -> resourceProvider.getString(R.string.sel_sync_step_uploading_db)
            TENANT_STEP_SAVING_DATA -> resourceProvider.getString(R.string.sync_step_saving_data)
            else -> ""
        }
        // Only subMessage and progressStep change.
        val newState = (syncStateSubject.value ?: State()).copy(
            subMessage = subMsg,
            progressStep = step
        )

        syncStateSubject.onNext(newState)
    }

    /**
     * Each helper below maps one list from the trial response into database models. An empty
     * response list gives an empty model list.
     */
    private fun getTrialMeasurementMetas(trialData: TrialAPIModel) =
        trialData.measurementMetas.map { toBrameTorModel(it) }

    /**
     * Mapped without the trial id, unlike datasets and scheduled visits.
     */
    private fun getTrialObservations(trialData: TrialAPIModel) =
        trialData.scheduledVisitObservations.map { toScheduledVisitObservationModel(it) }

    /**
     * The numeric trial id is passed as a string so each dataset is tied to this trial.
     */
    private fun getTrialDatasets(trialData: TrialAPIModel) =
        trialData.datasets.map { toDatasetModel(it, trialData.id.toString()) }

    /**
     * Like datasets, each scheduled visit gets the trial id as a string.
     */
    private fun getTrialScheduledVisits(trialData: TrialAPIModel) =
        trialData.scheduledVisits.map { toScheduledVisitModel(it, trialData.id.toString()) }

    /**
     * Mapped one to one, with no trial id.
     */
    private fun getTrialDatasetDimensionMetas(trialData: TrialAPIModel) =
        trialData.datasetDimensionMetas.map { toDatasetDimensionMetaModel(it) }

    /**
     * Uses the same extension mapper as the response package.
     */
    private fun getAttributeMetas(trialData: TrialAPIModel) =
        trialData.attributeMetas.map { toAttributeMetaModel(it) }

    /**
     * The trial's own metas come first and the tenant's system metas are appended after them, with
     * no de-duplication. Example: 3 trial metas and 2 system metas give 5 models.
     */
    private fun getTrialDimensionMetas(trialData: TrialAPIModel): MutableList<DimensionMetaModel> {
        return trialData.dimensionMetas
            .map { toDimensionMetaModel(it) }.toMutableList()
            .also { models ->
                systemDimensionMetas?.map { it.toDimensionMetaModel() }?.let { models.addAll(it) }
            }
    }

    /**
     * Immutable snapshot of sync progress. progressPercentage is set to -1 at sync start and
     * during the tenant phase, and to a computed percentage while trials run.
     */
    data class State(
        val status: Status = Status.FINISHED,
        val message: String = "",
        val subMessage: String = "",
        val errorMessage: String = "",
        val progressPercentage: Int = -1,
        val progressStep: Int = 0,
        val tenantSyncDone: Boolean = false,
        val trialCount: Int = 0,
        val successfulIds: List<String> = listOf(),
        val failedIds: List<String> = listOf(),
        val imagesCount: Int = 0,
        val imagesDone: Int = 0,
        val uploadOnly: Boolean = false
    ) {
        /**
         * FINISHED is both the idle default and the success state, so a fresh repository reports
         * FINISHED before any sync.
         */
        enum class Status {
            FINISHED,
            SYNC_TENANT,
            SYNC_TRIAL,
            SYNC_UPLOAD_DATABASE,
            SYNC_ERROR,
            NETWORK_ERROR,
            REAUTHENTICATION_NEEDED;

            /**
             * Only the three active phases count as in progress. Error and re-authentication
             * states do not.
             */
            fun isSyncInProgress(): Boolean {
                return this == SYNC_TENANT || this == SYNC_TRIAL || this == SYNC_UPLOAD_DATABASE
            }

            /**
             * REAUTHENTICATION_NEEDED is not counted as a failure here.
             */
            fun isSyncFailed() = this == SYNC_ERROR || this == NETWORK_ERROR
        }
    }

    /**
     * Step values feed State.progressStep. uploadFiles also sets progressStep to 3 directly.
     */
    companion object {
        /**
         * Trial sub-steps, in the order syncTrial reaches them.
         */
        private const val STEP_GATHERING_DATA = 1
        private const val STEP_MAKING_REQUEST = 2
        private const val STEP_SAVING_DATA = 3

        /**
         * Tenant sub-steps reuse the values 1 to 3, so they overlap with the trial steps.
         */
        private const val TENANT_STEP_MAKING_REQUEST = 1
        private const val TENANT_STEP_UPLOADING_DB = 2
        private const val TENANT_STEP_SAVING_DATA = 3
    }
}
