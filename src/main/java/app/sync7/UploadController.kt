/*
 * Runs one sync-and-upload pass at a time and reports its progress as a state flow. A call either
 * starts a run on the controller's scope, or, if a run is active, marks it so the waiting caller
 * starts another run when it ends. Each run marks local data, submits it, syncs with the API and
 * executes the response, then uploads pending files in batches. The mutex guards the job and the
 * rerun flag. Failures become Failed states that keep the last running state, and a later closing
 * run reads that state to go straight back to file upload.
 */
package app.sync7

import analytics.tracking.AnalyticEvent
import analytics.tracking.Logger
import analytics.tracking.logException
import app.auth.ErrorMapper
import app.callback.UploadFileType
import app.callback.UploadableFileInfo
import app.callback.ValueCallback
import app.download2.CloudSyncApi
import app.download2.FileUploadApi
import app.functional.ThreeArgSuspendFunction
import app.sync10.TaskExecutor
import app.sync11.SyncError
import app.sync11.SyncState
import app.sync11.SyncStep
import app.sync8.MarkHandler
import app.sync9.SubmitResolver
import kotlinx.coroutines.CancellationException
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

class UploadController(
    private val markHandler: MarkHandler,
    private val requestProvider: SubmitResolver<*>,
    private val api: CloudSyncApi,
    private val responseHandler: TaskExecutor,
    private val fileProvider: ValueCallback<List<UploadableFileInfo>>,
    private val fileUploadManager: FileUploadApi,
    private val databaseUploadHandler: ThreeArgSuspendFunction,
    private val fileDownloader: () -> Unit,
    private val logger: Logger,
    dispatcher: CoroutineDispatcher,
) : UploadControl {

    /**
     * Deferred of the active run, or null when idle; it is cleared under the mutex in upload's
     * finally block.
     */
    private var job: Deferred<Unit>? = null

    /**
     * Set when a call arrives during an active run; the caller awaiting that run reads and resets
     * it, then starts another run. cancel() clears it so that no rerun follows.
     */
    private var cancelling = false

    /**
     * SupervisorJob keeps a failing child, such as a run or a progress collector, from cancelling
     * the scope and blocking later runs.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())

    private val mutex = Mutex()

    private val stateFlow: MutableStateFlow<SyncState> = MutableStateFlow(SyncState.Idle)

    override val state: StateFlow<SyncState> = stateFlow.asStateFlow()

    /**
     * Passes enableWait = true, so a call made during an active run queues another run instead of
     * returning at once.
     */
    override suspend fun awaitUpload(retry: Boolean, forceWait: Boolean, onComplete: () -> Unit) {
        upload(retry = retry, enableWait = true, onComplete = onComplete)
    }

    override suspend fun awaitUploadAndClose(retry: Boolean, onComplete: () -> Unit) {
        upload(retry = retry, enableWait = true, closeDatabase = true, onComplete = onComplete)
    }

    private suspend fun upload(
        retry: Boolean,
        enableWait: Boolean,
        closeDatabase: Boolean = false,
        onComplete: () -> Unit,
    ) {
        // Checking and assigning job under the lock stops two callers from both starting a run.
        mutex.withLock {
            val current = job
            if (current != null && current.isActive) {
                if (!enableWait) {
                    return
                }
                // The caller of the running job starts another run once it is over.
                cancelling = true
                setState(SyncState.Pending)
                return
            } else {
                // The run is started with async so callers can await its Deferred outside the
                // lock.
                job = scope.async {
                    uploadWithRetry(
                        retry = retry,
                        enableWait = enableWait,
                        closeDatabase = closeDatabase,
                        onComplete = onComplete,
                    )
                }
            }
        }
        try {
            // Awaiting outside the lock lets other callers set the rerun flag meanwhile; a
            // cancelled run makes await throw, and that exception propagates after the finally
            // block.
            job?.await()
        } finally {
            // The flag is read and reset together with clearing job. The rerun goes through
            // awaitUpload, so a run queued behind awaitUploadAndClose runs without closeDatabase.
            val retryNeeded = mutex.withLock {
                cancelling.also {
                    cancelling = false
                    job = null
                }
            }
            if (retryNeeded) {
                awaitUpload(retry, enableWait, onComplete)
            }
        }
    }

    private suspend fun uploadWithRetry(
        retry: Boolean,
        enableWait: Boolean,
        closeDatabase: Boolean,
        onComplete: () -> Unit,
    ) {
        try {
            // A run that failed while uploading files goes straight back to the file upload.
            if (!(isUploadDone() && closeDatabase && enableWait)) {
                setState(SyncState.Running(SyncStep.GettingData))
                if (enableWait) {
                    uploadDatabase()
                }
                // GettingData is set again because uploadDatabase may have switched the state to
                // UploadingDatabase.
                setState(SyncState.Running(SyncStep.GettingData))
                logger.track(AnalyticEvent.markUpload()) { markHandler.mark() }
                val request = logger.track(AnalyticEvent.submitUpload()) { requestProvider.submit(retry) }
                setState(SyncState.Running(SyncStep.GettingResponse))
                val response = logger.track(AnalyticEvent.syncUpload()) { api.sync(request, retry) }
                setState(SyncState.Running(SyncStep.SavingData))
                val handled = logger.track(AnalyticEvent.handleResponse()) { responseHandler.execute(response) }
                // A false result from the executor reports ServerError and skips file upload
                // entirely.
                if (!handled) {
                    setState(SyncState.Failed(SyncError.ServerError, stateFlow.value))
                    return
                }
            }
            val uploadResult = logger.track(AnalyticEvent.uploadFiles()) { uploadFileBatches() }
            if (uploadResult.isSuccess) {
                setState(SyncState.Done)
                fileDownloader()
                onComplete()
            } else {
                val error = SyncError.UploadError(uploadResult.exceptionOrNull())
                setState(SyncState.Failed(error, stateFlow.value))
            }
        } catch (ce: CancellationException) {
            // A cancelled run ends without reporting a failure.
        } catch (e: Exception) {
            logger.logException(e)
            // A null mapping falls through to UnknownError.
            val failure = ErrorMapper.toFailure(e)
            if (failure != null) {
                setState(fromFailure(failure, stateFlow.value))
                logger.log(ErrorMapper.toOutcome(failure, true))
            } else {
                logger.log(AnalyticEvent.unexpectedError(e, true))
                setState(SyncState.Failed(SyncError.UnknownError(e), stateFlow.value))
            }
        }
    }

    private suspend fun uploadDatabase() {
        try {
            // The handler receives a check that asks the API whether a device id should upload,
            // plus a callback that shows UploadingDatabase. Errors are only logged, so the sync
            // goes on.
            databaseUploadHandler.invoke(
                { id -> api.fetchDevice(id).shouldUpload },
                { setState(SyncState.Running(SyncStep.UploadingDatabase)) },
            )
        } catch (e: Exception) {
            logger.logException(e)
            logger.log(AnalyticEvent.uploadError(true, e))
        }
    }

    private suspend fun uploadFileBatches(): Result<Unit> {
        val fileList = fileProvider.apply()
        // An empty list succeeds without the confirmation call.
        if (fileList.isEmpty()) {
            return Result.success(Unit)
        }
        var totalUploaded = 0
        setState(SyncState.Running(SyncStep.UploadingFiles(0, fileList.size)))
        // Files of one entry are uploaded together; multi-file measurements are split by their order.
        val batches = fileList.groupBy { file ->
            when (val t = file.type) {
                // groupBy keeps first-seen order; two multi-file parts of entry e with order 1
                // share batch "e:1", while extra files split by name.
                UploadFileType.ExtraFile -> "${file.entryId}:${file.name}"
                is UploadFileType.MeasurementSingleFile -> "${file.entryId}:${file.name}"
                is UploadFileType.MeasurementMultipleFiles -> "${file.entryId}:${t.order}"
            }
        }
        return try {
            for ((_, batch) in batches) {
                // Progress is per batch; the collector adds earlier batches, so 4 files done
                // before and 2 now shows 6 of 10.
                val progress = MutableStateFlow(value = 0)
                val flowJob = scope.launch {
                    progress.collect { value ->
                        setState(SyncState.Running(SyncStep.UploadingFiles(totalUploaded + value, fileList.size)))
                    }
                }
                try {
                    val count = fileUploadManager.upload(batch, progress)
                    totalUploaded += count
                } finally {
                    // Stops this batch's collector before the next batch starts its own.
                    flowJob.cancelAndJoin()
                }
            }
            // Confirmation is sent only when every file counted, e.g. 9 of 10 uploaded skips it
            // but still returns success.
            if (totalUploaded == fileList.size) {
                val request = requestProvider.resolve(totalUploaded)
                api.confirmFinishedFileUpload(request)
            }
            Result.success(Unit)
        } catch (ce: CancellationException) {
            // Rethrown so the run's cancellation handler ends it silently rather than reporting an
            // upload failure.
            throw ce
        } catch (e: Exception) {
            logger.logError(e, mapOf("reason" to "v1 upload error"))
            logger.log(AnalyticEvent.fileUploadError(e))
            Result.failure(e)
        }
    }

    private suspend fun setState(state: SyncState) {
        val current = stateFlow.value
        // While Pending, only Running(GettingData) is accepted, so the remaining states of the run
        // being replaced are dropped.
        if (current == SyncState.Pending &&
            (state !is SyncState.Running || state.step != SyncStep.GettingData)
        ) {
            return
        }
        // Every state write is made on the Main dispatcher.
        withContext(Dispatchers.Main) {
            stateFlow.value = state
        }
    }

    /**
     * True only when the last failure happened during the file-upload step.
     */
    private fun isUploadDone(): Boolean {
        val current = stateFlow.value
        return current is SyncState.Failed &&
            current.lastRunningState is SyncState.Running &&
            (current.lastRunningState as SyncState.Running).step is SyncStep.UploadingFiles
    }

    override fun cancel() {
        // Runs asynchronously. The active job is cancelled, so its awaiting caller gets a
        // CancellationException and, with the flag cleared, starts no rerun. Idle is written
        // directly, bypassing setState's Pending filter.
        scope.launch {
            mutex.withLock {
                cancelling = false
                job?.cancel()
                withContext(Dispatchers.Main) {
                    stateFlow.value = SyncState.Idle
                }
            }
        }
    }
}
