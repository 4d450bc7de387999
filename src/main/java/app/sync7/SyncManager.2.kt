package app.sync7

import analytics.tracking.AnalyticEvent
import analytics.tracking.Logger
import analytics.tracking.logError
import app.auth.AuthFailure
import app.auth.ErrorMapper
import app.callback.IndexedCallback
import app.callback.UploadFileType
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

class SyncManager(
    private val markHandler: ItemRemover,
    private val requestProvider: BatchResolver,
    private val api: CloudSyncApi,
    private val responseHandler: BatchExecutor,
    private val fileProvider: IndexedCallback,
    private val fileUploadManager: FileUploadApi,
    private val databaseUploadHandler: ThreeArgSuspendFunction,
    private val fileDownloader: () -> Unit,
    private val postProcessor: PostProcessor,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher
) : SyncController {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope and later syncs.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())
    private val mutex = Mutex()

    private var job: Deferred<Unit>? = null
    private var running = false

    private val state = MutableStateFlow<SyncState2>(SyncState2.Idle(true))
    private val stateFlow: StateFlow<SyncState2> = state.asStateFlow()

    override suspend fun sync(
        fullSync: Boolean,
        uploadDatabase: Boolean,
        trialMap: Map<String, Any>,
        onSelectiveSync: (Boolean) -> Unit,
        onTrialsSynced: (Set<String>) -> Unit
    ) {
        // The mutex guards job and running so only one sync runs at a time and a finishing sync
        // cannot miss a request that arrives while it ends.
        val localJob = mutex.withLock {
            // A request arriving during a running sync is replayed once that sync ends
            if (job?.isActive == true) {
                // Only requests with uploadDatabase mark a rerun and show Pending; other requests
                // that arrive during a running sync are dropped.
                if (uploadDatabase) {
                    running = true
                    emitState(SyncState2.Pending(!fullSync))
                }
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

        // runCatching lets the lock be cleared and the rerun happen even when syncCore threw or
        // was cancelled.
        runCatching { localJob?.await() }.let { result ->

            val shouldRerun = mutex.withLock {
                val rerun = running
                running = false
                job = null
                rerun
            }

            // The rerun uses this caller's arguments, not those of the request that set running.
            if (shouldRerun) {
                sync(
                    fullSync = fullSync,
                    uploadDatabase = uploadDatabase,
                    trialMap = trialMap,
                    onSelectiveSync = onSelectiveSync,
                    onTrialsSynced = onTrialsSynced
                )
            }

            // The first run's failure is rethrown only after any rerun has finished.
            result.getOrThrow()
        }
    }

    /**
     * Clearing running under the lock stops a queued rerun after the cancelled sync returns.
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
        val tenant = try {
            logger.measure(AnalyticEvent.syncStarted()) {
                // ---- PHASE 1 ----
                runSyncPhase(fullSync, uploadDatabase, onSelectiveSync)
            }
        } catch (e: Exception) {
            logError(logger, e)

            // A null result from toFailure means an unmapped error, reported as UnknownError with
            // the generic failure event.
            val (errorState, errorEvent) = when (val failure = ErrorMapper.toFailure(e)) {
                null -> SyncState2.Failed(
                    !fullSync, SyncError.UnknownError(e),
                    emptyList(), trialsCount = 0
                ) to AnalyticEvent.syncFailed(e, false)
                else -> SyncState2.Failed(
                    !fullSync, toErrorResult(e),
                    emptyList(), trialsCount = 0
                ) to ErrorMapper.toOutcome(failure, isEmpty = false)
            }
            emitState(errorState)
            logger.log(errorEvent)
            // A failure in the tenant phase skips all file uploads.
            return
        }

        val result = buildUploadResult(tenant, trialMap, fullSync)
        emitState(result)

        // With keys {a, b, c} and failed [b], the synced set is {a, c}.
        val syncedTrialIds: Set<String> = when (result) {
            is SyncState2.Done -> trialMap.keys
            is SyncState2.Failed -> trialMap.keys - result.failedTrialIds.toSet()
            else -> emptySet()
        }

        // Post-processing, the callback and the file download run only if at least one trial
        // synced.
        if (syncedTrialIds.isNotEmpty()) {
            logger.measure(AnalyticEvent.postProcessingStarted()) {
                postProcessor.process()
            }
            onTrialsSynced(syncedTrialIds)
            fileDownloader()
        }
    }

    private fun toErrorResult(e: Exception): SyncError {
        val serverError = ErrorMapper.toFailure(e) ?: return SyncError.UnknownError(e)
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

        // This is the only state that may replace Pending, so a rerun becomes visible from its
        // first step.
        emitState(SyncState2.Running(!fullSync, SyncStep2.GettingTenantData))

        markHandler.removeMarked()

        val request = requestProvider.submitAll(!fullSync)

        emitState(SyncState2.Running(!fullSync, SyncStep2.GettingTenantResponse))

        val tenant = api.updateTenant(request)

        if (uploadDatabase) {
            databaseUploadHandler(
                { tenant }
            ) {
                emitState(SyncState2.Running(!fullSync, SyncStep2.UploadingDatabase))
            }
        }

        emitState(SyncState2.Running(!fullSync, SyncStep2.SavingTenantResponse))

        // Only a full sync saves the tenant response.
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

        val items = mutableListOf<String>()

        var failure: SyncError? = null

        withContext(dispatcher) {
            // Each trial is uploaded independently: a failure, including a failed cast, records
            // the trial id and the loop continues, so failure holds the last error seen.
            trialMap.forEach { (trialId, trial) ->
                try {
                    uploadAll(trial as Int)
                } catch (e: Exception) {
                    items.add(trialId)
                    failure = toErrorResult(e)
                }
            }
        }

        return if (items.isEmpty()) {
            SyncState2.Done(!fullSync)
        } else {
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

        // State is written on the main dispatcher; the Pending check above reads it before
        // switching.
        withContext(Dispatchers.Main) {
            state.value = newState
        }
    }

    override fun getState(): StateFlow<SyncState2> {
        return stateFlow
    }

    private suspend fun uploadAll(startIndex: Int) {
        val files = fileProvider.apply(startIndex)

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

        // Multi-file measurements are grouped by entry and order so files sharing an order upload
        // together; other files group by entry and name.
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

            // Each group reports progress from zero, and the collector adds what earlier groups
            // uploaded: after 3 files in group one, progress 2 in group two shows 5 of files.size.
            val progressFlow = MutableStateFlow(0)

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

            // The collector of a StateFlow never completes, so it is cancelled and joined before
            // the next group reuses totalUploaded.
            trialsJob.cancelAndJoin()
        }

        // The upload is confirmed only when every file was counted as uploaded; a partial upload
        // leaves it unconfirmed.
        if (files.isNotEmpty() && totalUploaded == files.size) {
            val request = requestProvider.submitAt(totalUploaded)
            api.confirmFinishedFileUpload(request)
        }
    }
}
