/*
 * Runs one data synchronization pass and reports its progress, its outcome and any error as
 * broadcast intents. `sync` is the entry point: it optionally runs the record exchange in
 * `performSync`, then always uploads pending files in `uploadFiles`, then stores the success time
 * and broadcasts the result. `performSync` follows a fixed order: mark records, build the payload,
 * call the server, apply any returned data, then mark records as synced. Each stage is wrapped in
 * an analytics event, and its failures become `RequestException` or `ServerException`.
 * `handleError` maps those exceptions to an `ErrorType`. All progress and error state goes into
 * one `SyncState` held in the companion object, so every `FileSyncer` instance shares it.
 */
package fieldtrials.sync

import android.content.Intent
import app.trial2.OldDataWarning
import app.trial2.TrialSync
import com.belvania.fieldtrials.FieldTrialsApplication
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.backend.db.models.Extra
import com.belvania.fieldtrials.backend.db.models.Fact
import com.belvania.fieldtrials.backend.db.models.UploadableFile
import com.belvania.fieldtrials.backend.db.models.confirmFileUpload
import com.belvania.fieldtrials.backend.db.models.getFileUploadResponse
import app.auth.DeviceAppInfo
import app.auth.ErrorMapper
import core.Failure
import com.belvania.fieldtrials.backend.db.dao.ExtraDao
import com.belvania.fieldtrials.backend.db.dao.FactDao
import errors.CancelledException
import errors.NetworkException
import errors.RequestException
import errors.ServerException
import fieldtrials.sync.SyncService.SyncState
import fieldtrials.sync.SyncService.SyncState.SyncPhase
import handlers.IntentHandler
import handlers.PostProcessor
import handlers.RequestCreator
import handlers.RequestExecutor
import app.sync.core.CancellationChecker
import app.sync.core.SkipDeviceIdFilter
import app.sync.core.UploadJob
import marking.MarkHandler
import network.ProgressRequestBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import app.sync5.SyncDataRequest
import app.media.Settings
import api.ApiClient
import networking.request.ConfirmFileUploadFinishedRequest
import app.sync3.ResponseDispatcher
import app.syncdata.SyncDataResponse
import app.syncdata.SyncDataResponse.SyncDataWithoutSyncBackResponse
import stores.Analytics
import analytics.AnalyticEvent
import analytics.AnalyticsEventSink
import networking.models.response.UploadURLResponse
import java.io.File
import java.io.IOException
import java.sql.SQLException
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class FileSyncer(
    private val broadcaster: IntentHandler,
    private val requestCreator: RequestCreator,
    private val markHandler: MarkHandler,
    private val cancellationChecker: CancellationChecker,
    private val baseRequestProvider: DeviceAppInfo,
    private val api: ApiClient,
    private val requestExecutor: RequestExecutor,
    private val deviceIdentifier: String,
    private val responseHandler: ResponseDispatcher,
    private val postProcessor: PostProcessor,
    private val databaseUploader: UploadJob,
    private val databaseUploadChecker: SkipDeviceIdFilter,
    private val analytics: AnalyticsEventSink,
    private val selectiveSyncEnabledStore: Analytics,
    private val settings: Settings
) {

    /**
     * Only calls `broadcastProgress`, so listeners get a bare `sync_progress` intent without the
     * message, detail or percentage passed in.
     */
    private fun reportProgress(messageResId: Int, detail: String, progress: Int) {
        broadcastProgress()
    }

    private fun mark() {
        markHandler.markToSync()
    }

    /**
     * Progress step 3 is broadcast before the response is applied to local data, so the UI shows
     * the processing stage while dispatch runs.
     */
    private fun handleResponse(response: SyncDataResponse) {
        setProgressStep(3)
        responseHandler.dispatch(response)
    }

    private fun postProcess() {
        setProgressStep(4)
        postProcessor.process()
    }

    /**
     * Runs after the response has been handled and post-processed, so the cache is rebuilt from
     * the updated data.
     */
    private fun refreshCache() {
        FieldTrialsApplication.invalidateCache()
        TrialSync.manager.refresh()
    }

    private fun markSynced() {
        markHandler.markSynced()
    }

    private fun updateOldModel() {
        OldDataWarning.manager.update()
    }

    // sync
    @Throws(RequestException::class, ServerException::class)
    private fun performSync(syncBack: Boolean): Boolean {
        reportStep(R.string.sync_mark)
        setProgressStep(1)
        try {
            analytics.sendEvent(AnalyticEvent.TaskEvent("v1_mark_to_sync")) {
                mark()
            }
        } catch (exception: Exception) {
            analytics.trackEvent(AnalyticEvent.ErrorEvent("v1_exception", mapOf(
                Pair("task", "mark_to_sync")
            )))
            throw RequestException()
        }

        // The payload is built after marking, so it includes the records that `mark()` just
        // flagged.
        val payload = createPayload(syncBack)
        val response = fetchResponse(payload, syncBack)

        if (syncBack) {
            reportStep(R.string.sync_download)
            try {
                analytics.sendEvent(AnalyticEvent.TaskEvent("v1_handle_response")) {
                    handleResponse(response)
                }
                analytics.sendEvent(AnalyticEvent.TaskEvent("v1_post_process")) {
                    postProcess()
                }
            } catch (ex: Exception) {
                analytics.trackEvent(AnalyticEvent.ErrorEvent("v1_exception", mapOf(
                    Pair("task", "handle_response")
                )))
                throw RequestException()
            }
            analytics.sendEvent(AnalyticEvent.TaskEvent("v1_refresh_cache")) {
                refreshCache()
            }
        } else {
            // The request has already been sent at this point, so an empty upload-only payload
            // still reaches the server but skips the acknowledgement check and the `markSynced`
            // step.
            if (payload.isPayloadEmpty()) {
                return false
            }
            // Without sync-back, only a `SyncDataWithoutSyncBackResponse` with `saved` true counts
            // as success; any other response type, or `saved` false, is treated as a rejection.
            val uploadOnlyResponse = response as? SyncDataWithoutSyncBackResponse
            if (uploadOnlyResponse == null || !uploadOnlyResponse.saved) {
                analytics.trackEvent(AnalyticEvent.TaskEvent("v1_rejected"))
                throw ServerException()
            }
        }

        try {
            analytics.sendEvent(AnalyticEvent.TaskEvent("v1_mark_synced")) {
                markSynced()
            }
        } catch (ex: Exception) {
            analytics.trackEvent(AnalyticEvent.ErrorEvent("v1_exception", mapOf(
                Pair("task", "mark_synced")
            )))
            throw RequestException()
        }
        // Unlike the steps above, this call is not wrapped in a try, so its exceptions propagate
        // unchanged to `sync`.
        analytics.sendEvent(AnalyticEvent.TaskEvent("v1_update_old_model")) {
            updateOldModel()
        }

        return true
    }

    /**
     * Called between upload stages so that a cancellation stops the work at the next check;
     * `handleError` turns the exception into the STOPPED phase.
     */
    @Throws(CancelledException::class)
    private fun checkCancelled() {
        if (cancellationChecker.isCancelled()) {
            throw CancelledException()
        }
    }

    /**
     * Maps a pending entry to its local file; a null result later means the entry is marked
     * uploaded without any transfer.
     */
    private fun getExtraFile(extra: UploadableFile?): File? = extra?.file

    /**
     * Sends one file's bytes as a POST to the URL from `responseURL`. Cancellation is checked
     * after the headers are set and again just before the request, so a long read can still be
     * stopped before any network traffic.
     */
    @Throws(CancelledException::class, RequestException::class, NetworkException::class, ServerException::class)
    private fun uploadFile(
        responseURL: UploadURLResponse,
        file: File,
        sentFiles: Int,
        allFiles: Int,
        sentSize: Long,
        totalSize: Long
    ) {
        val request: Request.Builder = Request.Builder().url(responseURL.url)
        // Failing to set the upload headers aborts this file as a client-side error before the
        // file is read.
        if (!applyUploadHeaders(responseURL, request)) {
            throw RequestException()
        }

        checkCancelled()
        val requestData: ByteArray
        try {
            // An `IOException` here is logged with the file name and converted to
            // `RequestException`.
            requestData = e7.i_2.e(file)
        } catch (ex: IOException) {
            analytics.trackEvent(AnalyticEvent.ErrorEvent("v1_exception", mapOf(
                Pair("reason", "read_file_error"),
                Pair("file", file.name),
                Pair("error", ex)
            )))
            throw RequestException()
        }

        // The callback gets the bytes sent so far in this request; the per-file counters fixed at
        // call time are added to turn them into whole-batch progress.
        val requestBody = ProgressRequestBody(requestData) { uploaded, total ->
            reportUploadProgress(
                sentSize,
                totalSize,
                sentFiles,
                allFiles,
                uploaded,
                total
            )
        }
        checkCancelled()
        val response = requestExecutor.execute(request.post(requestBody).build(), null, false)
        response.body!!.close()
        // Only status 200 is accepted, so any other code, such as 201 or 204, raises
        // `ServerException`. The body is closed first so the connection is released either way.
        if (response.code != 200) {
            throw ServerException()
        }
    }

    /**
     * Combines finished files with the current file's progress. For example, `sentSize`=2048,
     * `uploadedBytes`=512, `totalSize`=4096, `sentFiles`=0 and `allFiles`=3 give `sentKb`=2.5 and
     * `totalKb`=4.0, so the detail is "1/3 (2.50/4.00 KB)" at 62 percent. With `totalSize` 0 the
     * float division yields NaN or infinity instead of throwing.
     */
    private fun reportUploadProgress(
        sentSize: Long,
        totalSize: Long,
        sentFiles: Int,
        allFiles: Int,
        uploadedBytes: Long,
        totalBytes: Long
    ) {
        val totalKb = totalSize / 1024f
        val sentKb = (sentSize.toFloat() + uploadedBytes) / 1024f
        val statusDetail = String.format(
            Locale.getDefault(), "%d/%d (%.2f/%.2f KB)",
            sentFiles + 1, allFiles, sentKb, totalKb
        )
        reportProgress(R.string.sync_upload, statusDetail, ((sentKb / totalKb) * 100).toInt())
    }

    /**
     * Returns false only when no entries are pending. Otherwise it uploads each file in order and
     * confirms it, then reports the uploaded count. The first rejected file throws
     * `ServerException` and leaves the remaining entries pending. Database errors become
     * `RequestException`.
     */
    private fun uploadFiles(): Boolean {
        reportStep(R.string.sync_upload)

        val context = FieldTrialsApplication.getAppContext()
        val database = (context as FieldTrialsApplication).getDatabaseHelper()
        try {
            val extraDao = database.getDao(Extra::class.java) as ExtraDao
            val factDao = database.getDao(Fact::class.java) as FactDao

            val pending = ArrayList<UploadableFile>()
            // Extras and facts are collected into one list, and the file list built from it keeps
            // the same indices, so `pending[i]` and `files[i]` always refer to the same entry.
            extraDao.collectPendingUploads(pending, false)
            factDao.collectUploadables(pending, false)

            val files = pending.map(::getExtraFile)
            // Only entries with a local file count toward `fileCount` and `totalBytes`, which
            // keeps the progress text and percentage in line with the real transfers.
            val fileCount = files.count { it != null }
            val totalBytes = files.sumOf { it?.length() ?: 0L }
            analytics.trackEvent(AnalyticEvent.TaskEvent("v1_upload_files", mapOf(
                Pair("file_count", fileCount),
                Pair("file_size", totalBytes)
            )))

            val baseRequest = baseRequestProvider.getInfo()

            var uploaded = 0
            var uploadedBytes = 0L

            for (i in pending.indices) {
                checkCancelled()
                val extra = pending[i]
                val file = files[i]
                // Entries without a local file are only marked as uploaded
                if (file == null) {
                    extra.markUploaded()
                    continue
                }
                analytics.trackEvent(AnalyticEvent.TaskEvent("v1_upload_file", mapOf(
                    Pair("file", file.name)
                )))
                // Each file takes three calls in order: fetch an upload URL, upload the bytes,
                // then confirm the upload. An entry is marked uploaded only after all three
                // succeed.
                executeOrThrow(extra.getFileUploadResponse(baseRequest, api)).also { response ->
                    uploadFile(response, file, uploaded, fileCount, uploadedBytes, totalBytes)
                }
                analytics.trackEvent(AnalyticEvent.TaskEvent("v1_file_uploaded", mapOf(
                    Pair("file", file.name)
                )))

                val uploadResponse = executeOrThrow(extra.confirmFileUpload(baseRequest, api))
                if (uploadResponse.saved) {
                    uploadedBytes += file.length()
                    uploaded++
                } else {
                    analytics.trackEvent(AnalyticEvent.TaskEvent("v1_file_rejected", mapOf(
                        Pair("file", extra.fileName)
                    )))
                    throw ServerException()
                }
                extra.markUploaded()
            }
            analytics.trackEvent(AnalyticEvent.TaskEvent("v1_upload_files_finished", mapOf(
                Pair("file_count", fileCount),
                Pair("file_size", totalBytes)
            )))

            // The check comes after the loop, so a list whose entries all lacked files still
            // returns true and sends a finished confirmation with `uploaded` 0.
            if (pending.isEmpty()) {
                return false
            }

            try {
                val request = ConfirmFileUploadFinishedRequest(
                    baseRequest.device,
                    baseRequest.appVersion,
                    uploaded
                )
                // A failure here is only logged; the files are already marked uploaded, so the
                // method still returns true.
                api.confirmFinishedFileUpload(request).execute()
            } catch (ex: Exception) {
                analytics.trackEvent(AnalyticEvent.ErrorEvent("v1_exception", mapOf(
                    Pair("task", "file_confirmation_exception"),
                    Pair("reason", ex)
                )))
            }
            return true
        } catch (ex: SQLException) {
            analytics.trackEvent(AnalyticEvent.ErrorEvent("v1_exception", mapOf(
                Pair("reason", "database_error"),
                Pair("task", "fetch_files")
            )))
            throw RequestException()
        }
    }

    // Synchronization
    fun sync(uploadOnly: Boolean, syncBack: Boolean) {
        // The outer catch takes any `Throwable`, including `OutOfMemoryError`, so no failure
        // leaves this method; all of them go to `handleError` instead of reaching the caller.
        try {
            var uploaded = false
            try {
                if (!uploadOnly) {
                    // In upload-only mode the record exchange is skipped and only the file upload
                    // below runs.
                    uploaded = performSync(syncBack)
                }
                if (syncBack && !cancellationChecker.isCancelled()) {
                    analytics.sendEvent(AnalyticEvent.TaskEvent("v1_mark_files")) {
                    }
                }

                syncState.setState(SyncPhase.FILE_SYNC)

                analytics.sendEvent(AnalyticEvent.TaskEvent("v1_sync_files")) {
                    setProgressStep(5)
                    // `uploadFiles()` is placed first in the `||` so it always runs; with the
                    // operands swapped, a true `uploaded` would skip the file upload.
                    uploaded = uploadFiles() || uploaded
                }

                if (syncBack) {
                    settings.setSyncLastSuccessful(Date())
                } else {
                    settings.setSyncLastUploadOnlySuccessful(Date())
                }
                syncState.setState(SyncPhase.SUCCESS)
            } finally {
                // The account is cleared on both success and failure, before the broadcasts or
                // error handling that follow.
                FieldTrialsApplication.clearAccount()
            }

            // The updated-records broadcast is sent only when records or files were actually
            // exchanged; success is broadcast in every case that reaches this point.
            if (uploaded) {
                broadcastUpdatedRecords()
            }

            broadcastSuccess()
        } catch (exception: Throwable) {
            handleError(exception)
            return
        }
    }

    // payload
    fun SyncDataRequest.isPayloadEmpty(): Boolean {
        return visits.isEmpty() && factRankings.isEmpty()
                && extras.isEmpty() && dimensions.isEmpty()
                && plots.isEmpty() && factLogs.isEmpty()
                && extraLogs.isEmpty() && visitLogs.isEmpty()
                && feedbacks.isEmpty()
    }

    @Throws(RequestException::class)
    private fun createPayload(syncBack: Boolean): SyncDataRequest {
        // Only `SQLException` is converted to `RequestException` here; other exceptions from the
        // request creator propagate unchanged.
        try {
            return analytics.sendEvent(AnalyticEvent.TaskEvent("v1_create_payload")) {
                buildPayload(syncBack)
            }
        } catch (exception: SQLException) {
            analytics.trackEvent(AnalyticEvent.ErrorEvent("v1_exception", mapOf(
                Pair("reason", "database"),
                Pair("task", "create_payload")
            )))
            throw RequestException()
        }
    }

    private fun buildPayload(syncBack: Boolean): SyncDataRequest =
        requestCreator.create(syncBack)

    /**
     * The value returned by `sendEvent` is the lambda's result, so the response passes through the
     * analytics wrapper, which is tagged with the `sync_back` flag.
     */
    private fun fetchResponse(payload: SyncDataRequest, syncBack: Boolean): SyncDataResponse =
        analytics.sendEvent(
            AnalyticEvent.TaskEvent(
                "v1_get_response", mapOf(
                    Pair("sync_back", syncBack)
                )
            )
        ) {
            requestResponse(payload, syncBack)
        }

    private fun requestResponse(payload: SyncDataRequest, syncBack: Boolean): SyncDataResponse {
        setProgressStep(2)
        // `executeOrThrow` turns a failed call into an exception, so callers always receive a
        // response they can use.
        return executeOrThrow(api.sync(payload, syncBack))
    }

    /**
     * Cancellation only sets the STOPPED phase, with no error broadcast or analytics event. Every
     * other exception first calls `stopAfterFileSync`, then is classified through `ErrorMapper`.
     * When the mapper returns null, the exception type decides: for example, a `ServerException`
     * from `uploadFile` becomes `SERVER_ERROR` with reason "server_error".
     */
    private fun handleError(exception: Throwable) {
        if (exception is CancelledException) {
            syncState.setState(SyncPhase.STOPPED)
            return
        }
        syncState.stopAfterFileSync()

        val (type, reason) = when (ErrorMapper.toFailure(exception)) {
            is Failure.Unauthenticated, is Failure.MissingCredentials -> Pair(
                ErrorType.AUTHENTICATION_ERROR,
                "authentication_error"
            )
            is Failure.Network -> Pair(ErrorType.NETWORK_ERROR, "network_error")
            is Failure.Authorization -> Pair(ErrorType.AUTHORIZATION_ERROR, "authorization_error")
            is Failure.Client -> Pair(ErrorType.CLIENT_ERROR, "client_error")
            is Failure.Server -> Pair(ErrorType.SERVER_ERROR, "server_error")
            is Failure.TenantExpired -> Pair(ErrorType.TENANT_EXPIRED_ERROR, "tenant_expired_error")
            is Failure.VersionOutOfDate -> Pair(ErrorType.VERSION_OUT_OF_DATE_ERROR, "version_error")
            is Failure.TrialPermission -> Pair(ErrorType.TRIAL_PERMISSION_ERROR, "permission_error")
            is Failure.Parsing -> Pair(ErrorType.PARSING_ERROR, "parsing_error")
            null -> when (exception) {
                is RequestException -> Pair(ErrorType.CLIENT_ERROR, "request_error")
                is NetworkException -> Pair(ErrorType.NETWORK_ERROR, "network_error")
                is ServerException -> Pair(ErrorType.SERVER_ERROR, "server_error")
                is OutOfMemoryError -> Pair(ErrorType.OUT_OF_MEMORY_ERROR, "out_of_memory")
                else -> Pair(ErrorType.UNKNOWN_ERROR, "unexpected_error")
            }
        }

        setSyncError(type)
        analytics.trackEvent(
            AnalyticEvent.ErrorEvent("v1_exception", mapOf(
                Pair("reason", reason)
            ))
        )
    }

    /**
     * The error is written under the `syncState` lock and then broadcast with the `ErrorType` as
     * an extra, so listeners can read it from either place.
     */
    private fun setSyncError(error: ErrorType) {
        synchronized(syncState) {
            syncState.error = error
        }
        broadcaster.send(Intent("com.belvania.fieldtrials.broadcasts.sync_error").apply {
            putExtra("sync_error_type", error)
        })
    }

    private fun broadcastProgress() {
        broadcaster.send(Intent("com.belvania.fieldtrials.broadcasts.sync_progress"))
    }

    /**
     * Steps 1 to 5 match mark, download, process, post-process and upload. Any other value
     * broadcasts the step without a description and leaves `resultCode` unchanged. The step number
     * is stored in `syncState.attempts` under the shared lock, and the intent is sent after the
     * lock is released.
     */
    private fun setProgressStep(
        step: Int
    ) {
        val descriptionRes = when (step) {
            1 -> R.string.sync_mark_detail
            2 -> R.string.sync_download_detail
            3 -> R.string.sync_process_detail
            4 -> R.string.sync_post_process_detail
            5 -> R.string.sync_upload_detail
            else -> null
        }

        val intent = Intent("com.belvania.fieldtrials.broadcasts.sync_progress").apply {
            putExtra("sync_progress_step", step)
            descriptionRes?.let { putExtra("sync_progress_desc", it) }
        }
        synchronized(syncState) {
            syncState.attempts = step
            descriptionRes?.let {
                syncState.resultCode = it
            }
        }
        broadcaster.send(intent)
    }

    private fun broadcastSuccess() {
        broadcaster.send(Intent("com.belvania.fieldtrials.broadcasts.sync_success"))
    }

    private fun broadcastUpdatedRecords() {
        broadcaster.send(Intent("com.belvania.fieldtrials.broadcasts.sync_updated_records_state"))
    }

    /**
     * Progress -1 marks a step change with no percentage.
     */
    private fun reportStep(messageResId: Int) {
        reportProgress(messageResId, "", -1)
    }

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * Shared by every `FileSyncer` instance; all writes to it in this class hold its monitor.
         */
        private val syncState: SyncState = SyncState()
    }

}
