/*
 * Keeps the trial list screen's state in BehaviorSubjects that callers observe, and fills them
 * from the server, the local trial index table and the synced-trial providers. getInitialData
 * starts a 30-second poll, reads the minimum app version, fetches and stores the trial list, and
 * ties the synced-trial query to search and filter changes, all inside one CompositeDisposable
 * that is rebuilt on each call. Sync-enable toggles gather in a pending map until a sync finishes,
 * when onSyncFinished writes the successful ones to the database and reloads the list. Download
 * progress arrives through the SyncFileDownload listener set at construction.
 */
package com.belvania.fieldtrials.mvvm.repository

import com.elberix.evrivel.quicktrialscore.counter.TotalMeasurementsCounter
import com.belvania.fieldtrials.mvvm.base.addTo
import com.belvania.fieldtrials.mvvm.base.attachLoader
import com.belvania.fieldtrials.mvvm.network.AppServerInterface
import com.belvania.fieldtrials.mvvm.persistence.daos.TrialIndexDao
import com.belvania.fieldtrials.mvvm.persistence.models.TrialWithSitesDataModel
import com.belvania.fieldtrials.mvvm.persistence.models.legacy.SyncedTrialsDataModel
import com.belvania.fieldtrials.mvvm.repository.model.TrialFilterData
import com.belvania.fieldtrials.mvvm.mapper.apitodata.TrialIndexApiToDataMapper
import com.belvania.fieldtrials.siteselection.TrialDetailProviderInterface
import com.belvania.fieldtrials.sync.SyncFileDownload
import com.belvania.fieldtrials.triallist.TakenCounter
import com.belvania.fieldtrials.triallist.TrialsFilters
import com.belvania.fieldtrials.triallist.TrialsProviderInterface
import com.belvania.fieldtrials.trials.ScheduledVisitDate
import com.belvania.fieldtrials.utils.Dao
import com.belvania.fieldtrials.utils.LogUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import org.koin.core.parameter.parametersOf
import org.koin.java.KoinJavaComponent
import java.util.concurrent.TimeUnit

/**
 * dbWriteScheduler runs the minimum-version read and the sync-flag writes, while the list fetch
 * and synced-trial queries run on Schedulers.io.
 */
class TrialListRepository(
    private val api: AppServerInterface,
    private val dao: TrialIndexDao,
    private val dbWriteScheduler: Scheduler,
    private val trialsProvider: TrialsProviderInterface,
    private val trialDetailProvider: TrialDetailProviderInterface
) : TrialListRepositoryInterface, SyncFileDownload.Listener {
    internal val TAG: String = javaClass.simpleName

    /**
     * A var because getInitialData replaces it, and onSyncFinished adds to whichever instance is
     * current, so a later getInitialData also cancels a pending sync save.
     */
    private var disposables: CompositeDisposable = CompositeDisposable()
    
    private val searchText: BehaviorSubject<String> = BehaviorSubject.createDefault("")
    /**
     * The emitted lambda is never invoked; each emission only makes combineLatest in
     * refreshSyncedTrials run the query again, and the default value lets that combination start
     * at once.
     */
    private val refreshSyncedTrialsTrigger: BehaviorSubject<() -> Unit> = BehaviorSubject.createDefault {}
    /**
     * Written both by the 30-second poll and by the full fetch, so it can briefly be newer than
     * lastSavedTrialList.
     */
    private val lastPolledTrialList: BehaviorSubject<List<TrialWithSitesDataModel>> = BehaviorSubject.createDefault(listOf())
    private val lastSavedTrialList: BehaviorSubject<List<TrialWithSitesDataModel>> = BehaviorSubject.createDefault(listOf())
    /**
     * Maps trial id to the requested syncEnabled value; entries stay here until a sync reports
     * that trial as successful.
     */
    private val syncEnabledChanges: BehaviorSubject<Map<String, Boolean>> = BehaviorSubject.createDefault(hashMapOf())
    private val isLoading: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    private val filters: BehaviorSubject<TrialFilterData> = BehaviorSubject.createDefault(TrialFilterData())
    private val syncTogglingEnabled: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    private val minAppVersion: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)
    private val hideCompletedVisits: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    private val fileDownloadState: BehaviorSubject<FileDownloadState> = BehaviorSubject.createDefault(FileDownloadState())
    private val syncedTrials: BehaviorSubject<SyncedTrialsDataModel> = BehaviorSubject.createDefault(
        SyncedTrialsDataModel()
    )
    /**
     * Fed from searchText only after 500 ms without typing, and used as the search term for the
     * synced-trial query.
     */
    private val debouncedSearchText: BehaviorSubject<String> = BehaviorSubject.createDefault("")
    init {
        // Download progress from the shared downloader is delivered to onSyncFileDownloadChanged.
        SyncFileDownload.instance().setListener(this)
    }

    override fun getLastPolledTrialList(): BehaviorSubject<List<TrialWithSitesDataModel>> = lastPolledTrialList

    override fun getLastSavedTrialList(): BehaviorSubject<List<TrialWithSitesDataModel>> = lastSavedTrialList

    override fun getSyncEnabledChanges(): BehaviorSubject<Map<String, Boolean>> = syncEnabledChanges

    override fun isLoading(): BehaviorSubject<Boolean> = isLoading

    override fun getFilters(): BehaviorSubject<TrialFilterData> = filters

    override fun getSyncTogglingEnabled(): BehaviorSubject<Boolean> = syncTogglingEnabled

    override fun getMinAppVersion(): BehaviorSubject<Int> = minAppVersion

    override fun getHideCompletedVisits(): BehaviorSubject<Boolean> = hideCompletedVisits

    override fun getFileDownloadState(): BehaviorSubject<FileDownloadState> = fileDownloadState

    override fun getSyncedTrials(): BehaviorSubject<SyncedTrialsDataModel> = syncedTrials

    override fun getDebouncedSearchText(): BehaviorSubject<String> = debouncedSearchText

    /**
     * startWithAllTrialsEnabled sets syncEnabled only for trials that are not yet in the database.
     */
    override fun getInitialData(startWithAllTrialsEnabled: Boolean) {
        // setup data changes
        if (disposables.size() > 0 && !disposables.isDisposed)
            // Disposing the previous chains stops the old poll and debounce, so calling this again
            // does not run them twice.
            disposables.dispose()
        disposables = CompositeDisposable()

        // Empty error handlers mean a failing chain just stops; the chains log in their own
        // doOnError or fallback where they have one.
        pollForChanges().subscribe({ }, { }).addTo(disposables)
        getMinVersion().subscribe({ }, { }).addTo(disposables)
        getTrialIndexList(startWithAllTrialsEnabled).subscribe({ }, { }).addTo(disposables)
        refreshSyncedTrials().subscribe({ }, { }).addTo(disposables)
        // Typing "a" and then "ab" within 500 ms emits only "ab", 500 ms after the last change;
        // debounce delivers on RxJava's computation scheduler.
        searchText
            .debounce(500, TimeUnit.MILLISECONDS).subscribe(
                { debouncedSearchText.onNext(it) },
            { }
            )
            .addTo(disposables)
    }

    override fun toggleSyncEnabling() {
        // A missing value counts as false, so the first call turns toggling on.
        syncTogglingEnabled.onNext(!(syncTogglingEnabled.value ?: false))
    }

    override fun updateSearchText(text: String?) {
        searchText.onNext(text ?: "")
    }

    override fun setHideCompletedVisits(enabled: Boolean) {
        hideCompletedVisits.onNext(enabled)
    }

    /**
     * With pending {A=true}, toggling A again gives {} whatever enabled is, while toggling B off
     * gives {A=true, B=false}.
     */
    override fun addSyncEnabledChange(trialId: String, enabled: Boolean) {
        val change = syncEnabledChanges.value.orEmpty()
        if (change.contains(trialId)) { // toggling a trial again undoes its pending change
            syncEnabledChanges.onNext(change.minus(trialId))
        } else {
            syncEnabledChanges.onNext(change.plus(Pair(trialId, enabled)))
        }
    }

    override fun clearTrialSyncChanges() {
        // Drops the pending changes without writing any of them.
        syncEnabledChanges.onNext(hashMapOf())
    }

    /**
     * Saving comes first so that getTrialIndexList reads the new flags back from the database;
     * passing false leaves trials that are new from the server disabled.
     */
    override fun onSyncFinished(successfulSyncIds: List<String>) {
        saveTrialSyncChanges(successfulSyncIds)
            .andThen(getMinVersion())
            .andThen(getTrialIndexList(startWithAllTrialsEnabled = false))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                lastSavedTrialList.onNext(it)
                // Toggle mode ends only once the reloaded list has been published.
                syncTogglingEnabled.onNext(false)
            },
                {
                })
            .addTo(disposables)
    }

    override fun setFilters(data: TrialFilterData) {
        filters.onNext(data)
    }

    override fun fetchSyncedTrials() {
        // Re-runs the synced-trial query with the current search text and filters.
        refreshSyncedTrialsTrigger.onNext { }
    }

    /**
     * Reads the stored minimum version on dbWriteScheduler, using 0 when none is stored.
     */
    private fun getMinVersion(): Completable {
        return Completable.create {
            try {
                val minVersion = Dao.appState.minVersion ?: 0
                minAppVersion.onNext(minVersion)
                it.onComplete()
            } catch (e: Throwable) {
                it.onError(e)
            }
        }.subscribeOn(dbWriteScheduler).doOnError {
            LogUtils.e(TAG, "Error saving sync enabled status of a trial.", it)
        }
    }

    private fun saveTrialSyncChanges(successfulSyncIds: List<String>): Completable {
        // With no successful ids, nothing is written and the pending map is left as it is.
        if (successfulSyncIds.isEmpty()) return Completable.complete()

        val syncEnabledChanges = syncEnabledChanges.value.orEmpty()
        // Pending {A=true, B=false} with successful [A] writes only A, and afterwards the map is
        // {B=false}.
        val successfulSyncChanges = syncEnabledChanges.filterKeys { successfulSyncIds.contains(it) }
        // mergeDelayError lets every update run even if one fails; on any failure doOnComplete is
        // skipped and the whole pending map is kept.
        return Completable.mergeDelayError(
            successfulSyncChanges.map {
                updateTrialSyncEnabled(
                    it.key,
                    it.value
                )
            }
        )
            .subscribeOn(dbWriteScheduler)
            .doOnComplete {
                // Removes the ids from the snapshot taken when this method was called, then
                // publishes the result.
                syncEnabledChanges
                    .minus(successfulSyncIds)
                    .let { this.syncEnabledChanges.onNext(it) }
            }
            .doOnError {
                LogUtils.e(TAG, "Error saving sync enabled status of a trial.", it)
            }
    }

    private fun updateTrialSyncEnabled(trialId: String, enabled: Boolean): Completable {
        return dao.updateSyncEnabled(trialId, enabled)
    }

    private fun getMappedAPICall(): Single<List<TrialWithSitesDataModel>> {
        return api.getTrialList().map { it.map(TrialIndexApiToDataMapper::map) }
    }

    // Request trial list,
    // replace the stored data with it
    // and emit the stored data
    private fun getTrialIndexList(startWithAllTrialsEnabled: Boolean): Single<List<TrialWithSitesDataModel>> {
        // zip waits for both the server list and the stored rows, so the local syncEnabled flags
        // can be carried over.
        return Single.zip(
            getMappedAPICall(),
            dao.getAll(),
            { apiData, dbData ->
                val syncData = dbData.associate { it.trial.id to it.trial.syncEnabled }
                apiData.map {
                    // If the database holds T1 with false and the server returns T1 and T2, T1
                    // stays false and T2 takes startWithAllTrialsEnabled; the mapped objects are
                    // changed in place.
                    it.trial.syncEnabled = syncData[it.trial.id] ?: startWithAllTrialsEnabled
                    it
                }
            }
        ).subscribeOn(Schedulers.io())
            .flatMapCompletable {
                // Published before the database is replaced, so pollers see the server data even
                // if the writes fail.
                lastPolledTrialList.onNext(it)
                // delete all data then insert the new ones
                dao.deleteAll()
                    .andThen(dao.insertTrials(it.map { it.trial }))
                    .andThen(dao.insertSites(it.flatMap { it.sites }))
            }
            .andThen(dao.getAll())
            .onErrorResumeNext {
                // Any failure in the request or the writes falls back to the stored rows, so the
                // list still shows the last saved data offline.
                LogUtils.e(TAG, "Error getting trial list.", it)

                dao.getAll()
            }
            .attachLoader(isLoading())
            .doOnSuccess {
                // Emitting here also re-runs the synced-trial query through combineLatest.
                lastSavedTrialList.onNext(it)
            }
    }

    private fun pollForChanges(): Observable<List<TrialWithSitesDataModel>> {
        // The first tick comes after 30 seconds, not at once, and flatMapSingle does not cancel a
        // request still in progress when the next tick arrives.
        return Observable.interval(30, TimeUnit.SECONDS)
            .flatMapSingle {
                getMappedAPICall()
                    .onErrorResumeNext {
                        // A failed request is turned into an empty list, so the error never
                        // reaches interval and polling keeps going.
                        lastPolledTrialList.onNext(listOf())
                        Single.just(listOf())
                    }
                    .doOnSuccess {
                        lastPolledTrialList.onNext(it)
                    }
            }
    }

    private fun refreshSyncedTrials(): Observable<SyncedTrialsDataModel> {
        // All four sources have default values, so this emits at once; only the search text and
        // filters are passed on, and the other two only cause re-runs.
        return Observable.combineLatest(
            refreshSyncedTrialsTrigger,
            lastSavedTrialList,
            getDebouncedSearchText(),
            getFilters(),
            { a, b, c, d -> Pair(c, d) }
        )
            .flatMap {
                // An error here passes through flatMap and ends the whole combination until
                // getInitialData subscribes again.
                getSyncedTrials(it.first, it.second)
                    .doOnError {
                        LogUtils.e(TAG, "Error getting data of synced trials from db.", it)
                    }
                    .subscribeOn(Schedulers.io())
            }
            .doOnNext { syncedTrials.onNext(it) }
    }

    /**
     * Emits a single item and never completes; every counter and lookup is built from the same
     * trials list.
     */
    private fun getSyncedTrials(searchText: String, filters: TrialFilterData): Observable<SyncedTrialsDataModel> {
        return Observable.create<SyncedTrialsDataModel> {
            val trialsFilters = TrialsFilters().apply {
                this.cropId = filters.selectedCrop
                this.partnerId = filters.selectedPartner
                this.customerId = filters.selectedCustomer
            }
            try {
                val trials = trialsProvider.getTrials(trialsFilters, searchText)
                val scheduledVisitDate = ScheduledVisitDate(trials)
                val scheduledVisits = trialDetailProvider.getScheduledVisits(trials.map { it.id })
                val sites = trialDetailProvider.getSites(trials.map { it.id })
                val takenCounter = TakenCounter(trials)
                // Koin builds the counter from the trial ids; by inject is lazy, so it is resolved
                // when read below, still inside the try.
                val totalMeasurementsCounter by KoinJavaComponent.inject<TotalMeasurementsCounter>(
                    TotalMeasurementsCounter::class.java
                ) { parametersOf(trials.map { it.id }) }

                it.onNext(
                    SyncedTrialsDataModel(
                        trials,
                        scheduledVisits,
                        scheduledVisitDate,
                        sites,
                        takenCounter,
                        totalMeasurementsCounter
                    )
                )
            } catch (e: Throwable) {
                it.onError(e)
            }
        }
    }

    /**
     * Turns each progress callback into a fresh state value so observers get the running flag and
     * both counts together.
     */
    override fun onSyncFileDownloadChanged(running: Boolean, nDownloaded: Int, nToDownload: Int) {
        fileDownloadState.onNext(
            FileDownloadState(
                running,
                nDownloaded,
                nToDownload
            )
        )
    }

    /**
     * The defaults describe an idle downloader with 0 of 0 files.
     */
    data class FileDownloadState(
        val running: Boolean = false,
        val nDownloaded: Int = 0,
        val nToDownload: Int = 0
    )
}
