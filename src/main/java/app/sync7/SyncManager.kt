/*
 * Coordinates one sync at a time: sync starts syncCore in a supervised scope under a mutex, and a
 * request that arrives while it runs only sets a flag that makes the finishing caller run sync
 * again. syncCore first fetches and optionally saves tenant data through runSyncPhase, then walks
 * each trial through processTrials. There the jobs of this package do the per-trial work, and a
 * failed trial is recorded without stopping the others. Progress and results reach a StateFlow
 * through emitState, and a pending rerun freezes that state until the next tenant fetch starts.
 * uploadAll uploads files group by group and confirms the upload once the count of uploaded files
 * equals the file count.
 */
package app.sync7

import analytics.tracking.AnalyticEvent
import analytics.tracking.Logger
import app.auth.AuthFailure
import app.auth.ErrorMapper
import app.callback.IndexedCallback
import app.callback.UploadFileType
import app.callback.UploadableFileInfo
import app.download2.CloudSyncApi
import app.download2.FileUploadApi
import app.functional.ThreeArgSuspendFunction
import app.invalidation.PostProcessor
import app.sync10.BatchExecutor
import app.sync11.SyncError
import app.sync11.SyncState2
import app.sync11.SyncStep2
import app.sync8.ItemRemover
import app.sync9.BatchResolver
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tenant.sync.SyncTenantResponse
import app.sync6.SyncTrialRequest
import sync.trial.SyncTrialResponse
import kotlinx.coroutines.flow.SharedFlow
import kotlin.jvm.internal.Ref

class SyncManager(
    internal val markHandler: ItemRemover,
    internal val requestProvider: BatchResolver,
    internal val api: CloudSyncApi,
    internal val responseHandler: BatchExecutor,
    private val fileProvider: IndexedCallback,
    private val fileUploadManager: FileUploadApi,
    private val databaseUploadHandler: ThreeArgSuspendFunction,
    private val fileDownloader: () -> Unit,
    private val postProcessor: PostProcessor,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher
) : SyncController {

    /**
     * The SupervisorJob keeps a failed or cancelled sync from cancelling the scope itself, so
     * later calls to sync and cancel can still start coroutines here.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())
    /**
     * Guards job and running; sync, the cleanup after await and cancel all read or write them only
     * while holding this lock.
     */
    private val mutex = Mutex()

    /**
     * The in-flight sync; it is null between syncs and set back to null by the caller that awaited
     * it.
     */
    private var job: Deferred<Unit>? = null
    /**
     * Set when a sync with uploadDatabase arrives while job is active, and read and cleared by the
     * awaiting caller to decide on a rerun.
     */
    private var running = false

    /**
     * Starts as Idle(true); only emitState writes it, on the main dispatcher.
     */
    private val state = MutableStateFlow<SyncState2>(SyncState2.Idle(true))
    private val stateFlow: StateFlow<SyncState2> = state.asStateFlow()

    override suspend fun sync(
        fullSync: Boolean,
        uploadDatabase: Boolean,
        trialMap: Map<String, Any>,
        onSelectiveSync: (Boolean) -> Unit,
        onTrialsSynced: (Set<String>) -> Unit
    ) {
        // localJob is the job started in this call, because the branch that finds an active job
        // returns from sync without awaiting anything.
        val localJob = mutex.withLock {
            // A request arriving during a running sync is replayed once that sync ends
            if (job?.isActive == true) {
                if (uploadDatabase) {
                    running = true
                    emitState(SyncState2.Pending(!fullSync))
                }
                // A non-local return out of withLock; the lock is still released. A request with
                // uploadDatabase false is dropped here and changes neither the flag nor the state.
                return
            }
            job = scope.async {
                syncCore(
                    fullSync = fullSync,
                    uploadDatabase = uploadDatabase,
                    trialMap = trialMap,
                    onSelectiveSync = onSelectiveSync,
                    onTrialsSynced = onTrialsSynced
                )
            }

            job
        }

        // runCatching lets the flag reset and the rerun happen even when the sync failed. The
        // stored failure is rethrown only after any rerun; if the rerun throws, that exception
        // propagates instead.
        runCatching { localJob?.await() }.let { result ->

            val shouldRerun = mutex.withLock {
                val rerun = running
                running = false
                job = null
                rerun
            }

            if (shouldRerun) {
                // The rerun reuses this call's arguments, not those of the request that set the
                // flag.
                sync(
                    fullSync = fullSync,
                    uploadDatabase = uploadDatabase,
                    trialMap = trialMap,
                    onSelectiveSync = onSelectiveSync,
                    onTrialsSynced = onTrialsSynced
                )
            }

            result.getOrThrow()
        }
    }

    /**
     * Returns at once, because the work is launched; clearing the flag under the lock keeps the
     * awaiting caller from starting a rerun after the cancellation.
     */
    override fun cancel() {
        scope.launch {
            mutex.withLock {
                running = false
                job?.cancel()
                emitState(SyncState2.Idle(true))
            }
        }
    }

    private suspend fun syncCore(
        fullSync: Boolean,
        uploadDatabase: Boolean,
        trialMap: Map<String, Any>,
        onSelectiveSync: (Boolean) -> Unit,
        onTrialsSynced: (Set<String>) -> Unit
    ) {
        // Phase 1 fetches the tenant; any exception ends the whole sync with a Failed state that
        // lists no trials and counts zero trials, so no trial processing or post-processing
        // follows.
        val tenant = try {
            logger.trackSuspend(AnalyticEvent.v2SyncTenant()) {
                // ---- PHASE 1 ----
                runSyncPhase(fullSync, uploadDatabase, onSelectiveSync)
            }
        } catch (e: Exception) {
            logger.logError(e)

            // A null mapping yields UnknownError with the unknown-error event; otherwise
            // toErrorResult maps the same failure and ErrorMapper picks the event.
            val (errorState, errorEvent) = when (val failure = ErrorMapper.toFailure(e)) {
                null -> SyncState2.Failed(
                    !fullSync, SyncError.UnknownError(e),
                    emptyList(), totalTrialsCount = 0
                ) to AnalyticEvent.syncUnknownError(e, false)
                else -> SyncState2.Failed(
                    !fullSync, toErrorResult(e),
                    emptyList(), totalTrialsCount = 0
                ) to ErrorMapper.toOutcome(failure, isEmpty = false)
            }
            emitState(errorState)
            logger.log(errorEvent)
            return
        }

        val result = buildUploadResult(tenant, trialMap, fullSync)
        emitState(result)

        // Example: keys "3" and "7", with trial 7 failing, give Failed with ["7"], so the set is
        // {"3"}, and only that id reaches onTrialsSynced.
        val syncedTrialIds: Set<String> = when (result) {
            is SyncState2.Done -> trialMap.keys
            is SyncState2.Failed -> trialMap.keys - result.failedTrialIds.toSet()
            else -> emptySet()
        }

        // Post-processing, the callback and fileDownloader run in this order, and only when at
        // least one trial synced.
        if (syncedTrialIds.isNotEmpty()) {
            logger.trackSuspend(AnalyticEvent.syncInvalidateData()) {
                postProcessor.process()
            }
            onTrialsSynced(syncedTrialIds)
            fileDownloader()
        }
    }

    private fun toErrorResult(e: Exception): SyncError {
        val serverError = ErrorMapper.toFailure(e) ?: return SyncError.UnknownError(e)
        // The when is an expression with no else branch, so it compiles only while it covers every
        // subtype of the failure type.
        return when (serverError) {
            is AuthFailure.NetworkFailure -> SyncError.NetworkError
            is AuthFailure.ServerFailure -> SyncError.ServerError
            is AuthFailure.Forbidden -> SyncError.AuthorizationError
            is AuthFailure.ClientFailure -> SyncError.ClientError
            is AuthFailure.TenantExpired -> SyncError.TenantExpiredError
            is AuthFailure.VersionOutdated -> SyncError.VersionOutdatedError
            is AuthFailure.PermissionDenied -> SyncError.PermissionError
            is AuthFailure.Unauthenticated,
            is AuthFailure.SessionExpired -> SyncError.AuthenticationError
            is AuthFailure.Malformed -> SyncError.ParsingError(e)
        }
    }

    private suspend fun runSyncPhase(
        fullSync: Boolean,
        uploadDatabase: Boolean,
        onSelectiveSync: (Boolean) -> Unit
    ): SyncTenantResponse {

        // GettingTenantData is the only step that may replace a Pending state, so this first emit
        // is what ends the freeze when a rerun starts.
        emitState(SyncState2.Running(!fullSync, SyncStep2.GettingTenantData))

        markHandler.clearFeedback()

        val request = requestProvider.submitAll(!fullSync)

        emitState(SyncState2.Running(!fullSync, SyncStep2.GettingTenantResponse))

        val tenant = api.updateTenant(request)

        // The database upload sits between fetching the tenant response and saving it, and
        // receives the tenant through PendingCheckLambda.
        if (uploadDatabase) {
            // ThreeArgSuspendFunction is a Java interface over raw Function2/Function1: the two
            // suspend lambdas are handed over as the functions they compile to.
            val beforeUpload: suspend () -> Unit = {
                emitState(SyncState2.Running(!fullSync, SyncStep2.UploadingDatabase))
            }
            @Suppress("UNCHECKED_CAST")
            databaseUploadHandler(
                PendingCheckLambda(tenant) as Function2<Any?, Any?, Any?>,
                beforeUpload as Function1<Any?, Any?>
            )
        }

        emitState(SyncState2.Running(!fullSync, SyncStep2.SavingTenantResponse))

        // A selective sync skips saving the tenant response, but onSelectiveSync still receives
        // the tenant's flag.
        if (fullSync) {
            responseHandler.execute(tenant)
        }

        onSelectiveSync(tenant.isSelectiveSyncEnabled)

        return tenant
    }

    private suspend fun buildUploadResult(
        tenant: SyncTenantResponse,
        trialMap: Map<String, Any>,
        fullSync: Boolean
    ): SyncState2 {

        val failedTrialIds = mutableListOf<Int>()
        val lastError = Ref.ObjectRef<Any?>()

        // Keys are converted with toInt; a key that does not parse throws here, outside the
        // per-trial catch, and ends the sync through the job's failure.
        withContext(dispatcher) {
            // Each trial runs its steps (mark, request, response, save, file upload) in
            // processTrials: a failure records the trial id and the loop continues, so lastError
            // holds the last error seen.
            processTrials(trialMap.mapKeys { it.key.toInt() }, fullSync, failedTrialIds, tenant, lastError)
        }
        val items = failedTrialIds.map { it.toString() }
        // Only processTrials writes this reference, always with a SyncError from toErrorResult, so
        // the cast holds; it stays null when no trial failed.
        val failure = lastError.element as SyncError?

        return if (items.isEmpty()) {
            SyncState2.Done(!fullSync)
        } else {
            // Example: four trials with one failure on a network error give Failed with
            // NetworkError, one id and a total of 4.
            SyncState2.Failed(
                !fullSync,
                failure ?: SyncError.UnknownError(Exception("unknown error")),
                items,
                trialMap.keys.size
            )
        }
    }

    private suspend fun emitState(newState: SyncState2) {
        val currentRunningState = newState as? SyncState2.Running

        // While a rerun is pending, only the start of a new tenant fetch may replace the state
        val shouldSkip =
            state.value is SyncState2.Pending &&
                    (currentRunningState == null || currentRunningState.step != SyncStep2.GettingTenantData)

        if (shouldSkip) return

        // The state is written on the main dispatcher, so a caller suspends until that write is
        // done.
        withContext(Dispatchers.Main) {
            state.value = newState
        }
    }

    override fun getState(): StateFlow<SyncState2> {
        return stateFlow
    }

    internal suspend fun uploadAll(startIndex: Int) {
        @Suppress("UNCHECKED_CAST")
        val files = fileProvider.apply(startIndex) as List<UploadableFileInfo>

        // With no files, nothing is emitted and no confirmation is sent.
        if (files.isEmpty()) return

        emitState(
            SyncState2.Running(
                state.value.uploadOnly,
                SyncStep2.UploadingFiles(
                    0,
                    files.size
                )
            )
        )

        // Multiple-file measurements are grouped by entry and order, so files that share an order
        // upload together. Single files and extra files are grouped by entry and name.
        val grouped = files.groupBy {
            when (val type = it.type) {
                UploadFileType.ExtraFile -> {
                    "${it.entryId}:${it.name}"
                }
                is UploadFileType.MeasurementMultipleFiles -> {
                    "${it.entryId}:${type.order}"
                }
                is UploadFileType.MeasurementSingleFile -> {
                    "${it.entryId}:${it.name}"
                }
            }
        }

        var totalUploaded = 0

        for ((_, group) in grouped) {

            // A fresh flow per group, because uploadFiles reports progress within its group only.
            val progressFlow = MutableStateFlow(0)

            // The collector adds the group's progress to totalUploaded, which changes only after
            // uploadFiles returns. Example: with 5 files and a first group of 2, progress 1 in the
            // second group shows as 3 of 5.
            val trialsJob = scope.launch {
                progressFlow.collect {
                    emitState(
                        SyncState2.Running(
                            state.value.uploadOnly,
                            SyncStep2.UploadingFiles(
                                totalUploaded + it,
                                files.size
                            )
                        )
                    )
                }
            }

            totalUploaded += fileUploadManager.uploadFiles(group, progressFlow)

            // Stops the collector before totalUploaded grows, so a late progress value is never
            // added on top of the new total.
            trialsJob.cancelAndJoin()
        }

        // The confirmation is sent only when the summed counts returned by uploadFiles equal the
        // file count.
        if (files.isNotEmpty() && totalUploaded == files.size) {
            val request = requestProvider.resolve(totalUploaded)
            api.confirmFinishedFileUpload(request)
        }
    }


    /**
     * shouldSync receives fullSync from buildUploadResult; trialId collects the ids of failed
     * trials, and updatedDate receives the error of each failure, so the last failure wins.
     */
    private suspend fun processTrials(
        trialMap: Map<Int, Any>,
        shouldSync: Boolean,
        trialId: MutableList<Int>,
        tenant: SyncTenantResponse,
        updatedDate: Ref.ObjectRef<Any?>
    ) {
        var counter = 0

        // counter advances after failures as well, so the progress index always matches the
        // position of the trial in the map.
        for (tid in trialMap.keys) {
            val trialIdInt = tid

            try {
                val totalTrials = trialMap.size
                emitState(
                    SyncState2.Running(
                        !shouldSync,
                        SyncStep2.GettingTrialData(
                            counter,
                            totalTrials
                        )
                    )
                )
                // The steps run strictly in order, each wrapped in its own tracked event; an
                // exception at any step skips the remaining steps of that trial only.
                logger.trackSuspend(AnalyticEvent.v2MarkDataToSync()) {
                    prepareTrial(trialIdInt)
                }
                val map = logger.trackSuspend(AnalyticEvent.v2CreateRequest(trialIdInt)) {
                    getTrialRequest(trialIdInt, shouldSync)
                }

                emitState(
                    SyncState2.Running(
                        !shouldSync,
                        SyncStep2.GettingTrialResponse(
                            counter,
                            totalTrials
                        )
                    )
                )
                val trialResponse = logger.trackSuspend(AnalyticEvent.v2GetResponse(trialIdInt)) {
                    getTrialResponse(trialIdInt, map)
                }

                emitState(
                    SyncState2.Running(
                        !shouldSync,
                        SyncStep2.SavingTrialResponse(
                            counter,
                            totalTrials
                        )
                    )
                )
                logger.trackSuspend(AnalyticEvent.v2HandleResponse(trialIdInt)) {
                    saveTrial(trialIdInt, trialResponse, tenant, trialMap)
                }
                logger.trackSuspend(AnalyticEvent.v2UploadFiles(trialIdInt)) {
                    completeTrial(trialIdInt)
                }

            } catch (e: Exception) {
                trialId.add(trialIdInt)
                logger.logError(e)
                val error = ErrorMapper.toFailure(e)
                val event = error?.let { ErrorMapper.toOutcome(it, isEmpty = false) } ?: AnalyticEvent.syncUnknownError(e, false)
                // The logged event is the mapped one with the trial id added to its parameters.
                logger.log(
                    event.copy(params = event.params + mapOf("trialId" to trialIdInt))
                )

                updatedDate.element = toErrorResult(e)
            }

            counter++
        }
    }

    // The per-trial steps of processTrials run the jobs of this package.
    private suspend fun prepareTrial(trialId: Int) = DeleteItemsJob(this, trialId)()

    private suspend fun getTrialRequest(trialId: Int, shouldSync: Boolean) =
        SetEnabledJob(this, trialId, shouldSync)() as SyncTrialRequest

    private suspend fun getTrialResponse(trialId: Int, request: SyncTrialRequest) =
        SaveItemJob(this, trialId, request)() as SyncTrialResponse

    @Suppress("UNCHECKED_CAST")
    private suspend fun saveTrial(
        trialId: Int,
        response: SyncTrialResponse,
        tenant: SyncTenantResponse,
        trialMap: Map<Int, Any>
    ) = UpdateItemsJob(this, trialId, response, tenant, trialMap as Map<Int, Boolean>)()

    private suspend fun completeTrial(trialId: Int) = ReloadJob(this, trialId)()

    // Never returns: the shared flow does not complete.
    private suspend fun SharedFlow<Int>.collect(bytesTransferred: Ref.IntRef, trialId: List<Int>) {
       // Each value is added to the count held in bytesTransferred, and the total shown is the
       // size of the given list.
       collect {
           val progress = bytesTransferred.element + it
           emitState(
               SyncState2.Running(
               state.value.uploadOnly, SyncStep2.UploadingFiles(progress, trialId.size)
           ))
       }
    }
}
