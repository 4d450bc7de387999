/*
 * Runs one full legacy sync pass: it may upload the local database file, marks changed records and
 * sends them to the server, saves the server's reply when syncing back, and then uploads pending
 * attachment files one at a time. execute is the entry point. It checks a store flag, resets
 * cancellation and runs the database upload, then calls the private sync, which turns each failure
 * into a status on the shared companion state, an error broadcast and an analytics event.
 * Progress, success and error are reported as BroadcastSender intents. The same step and error
 * values are written into the shared state, which getState hands out as copies.
 */
package com.belvania.fieldtrials.sync.services

import android.content.Intent
import com.google.common.collect.Iterables
import com.google.common.collect.Lists
import com.google.common.io.Files
import com.elberix.evrivel.quicktrialscore.networking.models.request.ConfirmFileUploadFinishedRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequest
import com.elberix.evrivel.quicktrialscore.networking.models.response.ConfirmFileUploadResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.UploadURLResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponse
import com.elberix.evrivel.quicktrialscore.networking.utils.BaseRequestProvider
import com.elberix.evrivel.quicktrialscore.sync.exceptions.InvalidRequestException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.InvalidTokenException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.TenantExpiredException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.TokenTimeoutException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.UnauthorizedException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.VersionOutOfDateException
import com.belvania.fieldtrials.FieldTrialsApplication
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.analytics.AnalyticEvents
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.backend.db.dao.ExtraDao
import com.belvania.fieldtrials.backend.db.dao.FactDao
import com.belvania.fieldtrials.backend.db.models.Extra
import com.belvania.fieldtrials.backend.db.models.Fact
import com.belvania.fieldtrials.backend.db.models.UploadableFile
import com.belvania.fieldtrials.backend.db.models.confirmFileUpload
import com.belvania.fieldtrials.backend.db.models.getFileUploadResponse
import app.media.PreferenceSettings
import app.sync.core.FileSyncer
import com.belvania.fieldtrials.mvvm.network.AppServerInterface
import com.belvania.fieldtrials.sync.DatabaseUploadChecker
import com.belvania.fieldtrials.sync.SyncCancellationChecker
import com.belvania.fieldtrials.sync.SyncRequestHandlerSingleton
import com.belvania.fieldtrials.sync.V1DatabaseUploader
import com.belvania.fieldtrials.sync.exceptions.CancelledException
import com.belvania.fieldtrials.sync.exceptions.ClientException
import com.belvania.fieldtrials.sync.exceptions.NetworkException
import com.belvania.fieldtrials.sync.exceptions.RequestException
import com.belvania.fieldtrials.sync.exceptions.ServerException
import com.belvania.fieldtrials.sync.exceptions.TrialPermissionException
import com.belvania.fieldtrials.sync.infrastructure.BroadcastSender
import com.belvania.fieldtrials.sync.infrastructure.RequestHandlerInterface
import com.belvania.fieldtrials.sync.infrastructure.SyncPostProcessor
import com.belvania.fieldtrials.sync.infrastructure.SyncRequestCreator
import com.belvania.fieldtrials.sync.mark.SyncMarkHandler
import com.belvania.fieldtrials.sync.response.SyncResponseHandler
import com.belvania.fieldtrials.synccheck.SyncNewTrialsModel
import com.belvania.fieldtrials.synccheck.SyncOldUploadModel
import com.belvania.fieldtrials.utils.http.ProgressRequestBody
import java.io.File
import metrics.Analytics
import syncing.SyncController
import java.io.IOException
import java.sql.SQLException
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.koin.java.KoinJavaComponent
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request

/**
 * All collaborators are injected. selectiveSyncEnabledStore decides through get() whether a pass
 * runs at all, and deviceIdentifier is the key for both database-upload checks.
 */
class ActualSyncService(
    private val broadcaster: BroadcastSender,
    private val requestCreator: SyncRequestCreator,
    private val markHandler: SyncMarkHandler,
    private val cancellationChecker: SyncCancellationChecker,
    private val baseRequestProvider: BaseRequestProvider,
    private val api: AppServerInterface,
    private val requestExecutor: RequestHandlerInterface,
    private val deviceIdentifier: String,
    private val responseHandler: SyncResponseHandler,
    private val postProcessor: SyncPostProcessor,
    private val databaseUploader: V1DatabaseUploader,
    private val databaseUploadChecker: DatabaseUploadChecker,
    private val analytics: EvriVelAnalyticsInterface,
    private val selectiveSyncEnabledStore: Analytics
) : SyncController {

    /**
     * Everything here is static, so every instance reads and writes one status object, and callers
     * can query or cancel without holding an instance.
     */
    companion object {

        /**
         * Passed as the percentage when a step has no measurable progress, as in the one-argument
         * setSyncStepProgress.
         */
        const val STEP_PROGRESS_INDETERMINATE = -1
        private const val SUCCESS_CODE = 200
        private const val VALIDATION_ERROR_CODE = 400
        private const val AUTH_ERROR_CODE = 401
        private val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
        private const val AUTH_HEADER = "Authorization"
        /**
         * The single state shared by all instances. The object also serves as the lock for the
         * synchronized blocks in this file.
         */
        private val currentState = SyncService.SyncState()

        /**
         * The copy is taken under the lock, so the caller gets a consistent snapshot that later
         * status changes do not alter.
         */
        fun getState(): SyncService.SyncState {
            val copy = SyncService.SyncState()
            synchronized(currentState) { copy.copyFrom(currentState) }
            return copy
        }

        /**
         * Puts the shared state back to a fresh one (STOPPED, no step, no error).
         */
        fun reset() {
            synchronized(currentState) { currentState.copyFrom(SyncService.SyncState()) }
        }

        /**
         * Cancel the synchronization, if one is in progress.
         */
        fun cancelSync() {
            // Does nothing when no sync is running. Otherwise it cancels both the checker flag,
            // which checkCancellation polls between steps, and the request handler used for file
            // PUTs.
            if (!currentState.isSyncing) return
            SyncCancellationChecker.instance.cancel()
            SyncRequestHandlerSingleton.instance.cancel()
        }
    }

    /**
     * CancelledException is rethrown so that execute can end the run in STOPPED. Any other
     * exception from the upload is only logged, and the data sync still goes ahead.
     */
    private fun waitForUpload() {
        try {
            analytics.logTask(AnalyticEvents.TaskEvent("v1_database_upload")) {
                uploadDatabase()
            }
        } catch (ce: CancelledException) {
            throw ce
        } catch (e: Exception) {
            analytics.logEvent(AnalyticEvents.ErrorEvent("v1_database_upload_failed", mutableMapOf("reason" to e)))
        }
    }

    /**
     * Order matters: data sync, then file marking when syncing back, then file upload. Every
     * exception and error is caught here, so nothing escapes to execute.
     */
    private fun sync(skipDataSync: Boolean, syncBack: Boolean) {
        try {
            // Becomes true when either the data step or the file step changed something, and it
            // alone decides whether the updated-records broadcast is sent.
            var hasUpdatedRecords = false
            try {
                if (!skipDataSync) {
                    hasUpdatedRecords = syncData(syncBack)
                }
                // File marking is skipped once a cancel has been requested. The file step below
                // still runs and stops at its first checkCancellation.
                if (syncBack && !cancellationChecker.isCancelled) {
                    analytics.logTask(AnalyticEvents.TaskEvent("v1_mark_files")) {
                        KoinJavaComponent.get<FileSyncer>(FileSyncer::class.java).startMarking()
                    }
                }
                currentState.setStatus(SyncService.SyncState.SyncStatus.FILE_SYNC)
                analytics.logTask(AnalyticEvents.TaskEvent("v1_sync_files")) {
                    notifyProgressStep(5)
                    // syncFiles is called on the left of the || so it runs even when the data step
                    // already reported changes.
                    hasUpdatedRecords = syncFiles() || hasUpdatedRecords
                }
                // Reached only when no earlier step threw, so the last-successful time and SUCCESS
                // are never set for a failed pass.
                PreferenceSettings.getInstance().syncLastSuccessful = Date()
                currentState.setStatus(SyncService.SyncState.SyncStatus.SUCCESS)
            } finally {
                // Runs on success and failure alike, before the success broadcast or any catch
                // block below.
                FieldTrialsApplication.invalidateCurrentUser()
            }
            // The updated-records broadcast is sent before the success broadcast.
            if (hasUpdatedRecords) {
                notifyUpdatedRecordsState()
            }
            notifySuccess()
        } catch (e: InvalidTokenException) {
            // Each known failure below follows the same pattern: a final status, one error code
            // sent by broadcast and stored in state, and an analytics reason. Both token
            // exceptions share the authentication code.
            currentState.markStopped()
            notifyAuthenticationException()
            analytics.logEvent(AnalyticEvents.ErrorEvent("v1_exception", mutableMapOf("reason" to "authentication_error")))
        } catch (e: TokenTimeoutException) {
            currentState.markStopped()
            notifyAuthenticationException()
            analytics.logEvent(AnalyticEvents.ErrorEvent("v1_exception", mutableMapOf("reason" to "authentication_error")))
        } catch (e: UnauthorizedException) {
            currentState.markStopped()
            notifyAuthorizationException()
            analytics.logEvent(AnalyticEvents.ErrorEvent("v1_exception", mutableMapOf("reason" to "authorization_error")))
        } catch (e: CancelledException) {
            // A cancellation is not treated as an error: it sets STOPPED and sends neither an
            // error broadcast nor an analytics event.
            currentState.setStatus(SyncService.SyncState.SyncStatus.STOPPED)
        } catch (e: ClientException) {
            currentState.markStopped()
            notifyClientException()
            analytics.logEvent(AnalyticEvents.ErrorEvent("v1_exception", mutableMapOf("reason" to "client_error")))
        } catch (e: NetworkException) {
            // Network failures are the only case that uses setNetworkFailure instead of
            // markStopped.
            currentState.setNetworkFailure()
            notifyNetworkError()
            analytics.logEvent(AnalyticEvents.ErrorEvent("v1_exception", mutableMapOf("reason" to "network_error")))
        } catch (e: RequestException) {
            currentState.markStopped()
            notifyRequestException()
            analytics.logEvent(AnalyticEvents.ErrorEvent("v1_exception", mutableMapOf("reason" to "request_error")))
        } catch (e: ServerException) {
            currentState.markStopped()
            notifyServerException()
            analytics.logEvent(AnalyticEvents.ErrorEvent("v1_exception", mutableMapOf("reason" to "server_error")))
        } catch (e: TenantExpiredException) {
            currentState.markStopped()
            notifyTenantExpiredException()
            analytics.logEvent(AnalyticEvents.ErrorEvent("v1_exception", mutableMapOf("reason" to "tenant_expired_error")))
        } catch (e: TrialPermissionException) {
            currentState.markStopped()
            notifyTrialPermissionException()
            analytics.logEvent(AnalyticEvents.ErrorEvent("v1_exception", mutableMapOf("reason" to "permission_error")))
        } catch (e: VersionOutOfDateException) {
            currentState.markStopped()
            notifyVersionOutOfDateException()
            analytics.logEvent(AnalyticEvents.ErrorEvent("v1_exception", mutableMapOf("reason" to "version_error")))
        } catch (e: OutOfMemoryError) {
            // uploadFile reads whole files into memory, so an OutOfMemoryError can reach this
            // point and is reported with its own error code.
            currentState.markStopped()
            notifyOutOfMemoryException()
            analytics.logEvent(AnalyticEvents.ErrorEvent("v1_exception", mutableMapOf("reason" to "out of memory")))
        } catch (e: Throwable) {
            // Any other throwable stops the run with only an analytics event and no error
            // broadcast.
            currentState.markStopped()
            analytics.logEvent(AnalyticEvents.ErrorEvent("v1_exception", mutableMapOf("reason" to "unexpected_error")))
        }
    }

    /**
     * Uploads only when three things hold: the server flag, the sync being visible in the
     * foreground, and the local checker. Any throwable, including from the blocking server call,
     * gives false.
     */
    private fun shouldUploadDatabase(): Boolean {
        try {
            val flag = getDatabaseUploadFlag()
            // The checker is consulted, and the skip is logged, even when the server flag is
            // already false. It is not reached if getDatabaseUploadFlag throws.
            val shouldUpload = databaseUploadChecker.shouldUploadDatabase(deviceIdentifier)
            if (!shouldUpload) {
                analytics.logEvent(AnalyticEvents.ErrorEvent("skip_database_upload", mutableMapOf("device_id" to deviceIdentifier)))
            }
            return flag && SyncService.foregroundSyncVisible && shouldUpload
        } catch (e: Throwable) {
            analytics.logEvent(AnalyticEvents.ErrorEvent("check_database_upload_failed", mutableMapOf("reason" to (e.message ?: ""))))
            return false
        }
    }

    /**
     * The background worker's full sync: onSuccess runs only when this run ended in SUCCESS.
     */
    override suspend fun sync(skipDataSync: Boolean, syncBack: Boolean, onSuccess: () -> Unit) {
        // execute runs synchronously. onSuccess then depends on whatever the shared state holds
        // afterwards.
        execute(skipDataSync, syncBack)
        if (getState().isSuccess) onSuccess()
    }

    /**
     * Public blocking entry point. It returns without touching the status when the store reports
     * true, and the logged reason is "v2 enabled".
     */
    fun execute(skipDataSync: Boolean, syncBack: Boolean) {
        analytics.logEvent(AnalyticEvents.TaskEvent("v1_execute", mutableMapOf("sync_back" to syncBack)))
        if (selectiveSyncEnabledStore.get()) {
            analytics.logEvent(AnalyticEvents.TaskEvent("v1_abort", mutableMapOf("reason" to "v2 enabled")))
            return
        }
        currentState.setStatus(SyncService.SyncState.SyncStatus.DATA_SYNC)

        // The reset comes after the status is set to DATA_SYNC and before any step checks for
        // cancellation.
        cancellationChecker.reset()

        // The last-attempt time is recorded only for sync-back runs.
        if (syncBack) {
            PreferenceSettings.getInstance().syncLastAttempt = Date()
        }

        // The database upload runs before any data is marked or sent. Its failures are only
        // logged, but a cancellation ends the run in STOPPED.
        try {
            if (shouldUploadDatabase()) waitForUpload()
        } catch (e: CancelledException) {
            currentState.setStatus(SyncService.SyncState.SyncStatus.STOPPED)
            return
        }

        // The shared state is left for the private sync to settle into a final status.
        sync(skipDataSync, syncBack)
    }

    /**
     * Polled between steps and before each file transfer. The exception it throws is handled in
     * sync or execute.
     */
    private fun checkCancellation() {
        if (cancellationChecker.isCancelled) {
            throw CancelledException()
        }
    }

    /**
     * A blocking server call. Its errors propagate to shouldUploadDatabase, which turns them into
     * false.
     */
    private fun getDatabaseUploadFlag(): Boolean {
        return api.shouldUploadDatabase(deviceIdentifier).blockingGet().shouldUpload
    }

    /**
     * Sends the request and blocks for the reply, reporting progress step 2 first.
     */
    private fun getSyncResponse(request: SyncDataRequest, syncBack: Boolean): SyncDataResponse {
        try {
            return analytics.logTask(AnalyticEvents.TaskEvent("v1_get_response",  mutableMapOf("sync_back" to syncBack))) {
                notifyProgressStep(2)
                api.syncData(request, syncBack).blockingGet()
            }
        } catch (e: Throwable) {
            // Auth, version, tenant and invalid-request exceptions keep their own type for the
            // caller. Every other throwable is turned into NetworkException.
            when (e) {
                is InvalidTokenException,
                is TokenTimeoutException,
                is UnauthorizedException,
                is VersionOutOfDateException,
                is TenantExpiredException,
                is InvalidRequestException -> {
                    throw e
                }
                else -> throw NetworkException()
            }
        }
    }

    /**
     * Both a null from the request creator and an SQLException end as ClientException. Only the
     * SQLException case logs a database reason.
     */
    private fun getRequest(syncBack: Boolean): SyncDataRequest {
        return try {
            analytics.logTask(AnalyticEvents.TaskEvent("v1_create_payload")) {
                requestCreator.create(syncBack) ?: throw ClientException()
            }
        } catch (e: SQLException) {
            analytics.logEvent(AnalyticEvents.ErrorEvent("v1_exception", mutableMapOf("reason" to "database", "task" to "create_payload")))
            throw ClientException()
        }
    }

    /**
     * True only when all nine collections are empty. It is used only on the path that does not
     * sync back.
     */
    fun SyncDataRequest.isEmpty(): Boolean =
        visits.isEmpty()
                && facts.isEmpty()
                && extras.isEmpty()
                && dimensions.isEmpty()
                && plots.isEmpty()
                && factLogs.isEmpty()
                && extraLogs.isEmpty()
                && visitLogs.isEmpty()
                && feedbacks.isEmpty()

    /**
     * Returns true when the local record state changed. Records are marked to sync before the
     * request is built and marked synced only after the server's reply has been accepted or saved.
     */
    private fun syncData(syncBack: Boolean): Boolean {
        setSyncStepProgress(R.string.sync_step_preparing)
        notifyProgressStep(1)
        // Any exception while marking, whatever its type, is reported as a ClientException.
        try {
            analytics.logTask(AnalyticEvents.TaskEvent("v1_mark_to_sync")) {
                markHandler.markRecordsToSync()
            }
        } catch (e: Exception) {
            analytics.logEvent(AnalyticEvents.ErrorEvent("v1_exception", mutableMapOf("task" to "mark_to_sync")))
            throw ClientException()
        }
        val request = getRequest(syncBack)
        val syncResponse = getSyncResponse(request, syncBack)
        // When syncing back, the reply is saved and post-processed, steps 3 and 4. A failure in
        // either becomes ClientException before any record is marked synced.
        if (syncBack) {
            setSyncStepProgress(R.string.sync_step_saving)
            try {
                analytics.logTask(AnalyticEvents.TaskEvent("v1_handle_response")) {
                    notifyProgressStep(3)
                    responseHandler.handle(syncResponse)
                }
                analytics.logTask(AnalyticEvents.TaskEvent("v1_post_process")) {
                    notifyProgressStep(4)
                    postProcessor.execute()
                }

            } catch (e: Exception) {
                analytics.logEvent(AnalyticEvents.ErrorEvent("v1_exception", mutableMapOf("task" to "handle_response")))
                throw ClientException()
            }
            // Runs after the reply has been saved. With no current user, the group fetch is
            // skipped but justSynced still runs.
            analytics.logTask(AnalyticEvents.TaskEvent("v1_refresh_cache")) {
                // Fetch user groups.
                val user = FieldTrialsApplication.getCurrentUser()
                user?.fetchUserGroups()

                SyncNewTrialsModel.instance.justSynced()
            }
        } else {
            // Nothing was sent, so this returns false without marking records synced. The reply is
            // not checked in this case.
            if (request.isEmpty()) return false
            // Any reply type other than SyncDataWithoutSyncBackResponse, or one not saved, counts
            // as a server rejection. The records stay unmarked.
            if (syncResponse !is SyncDataResponse.SyncDataWithoutSyncBackResponse || !syncResponse.isSaved) {
                analytics.logEvent(AnalyticEvents.TaskEvent("v1_rejected"))
                throw ServerException()
            }
        }
        // A failure here happens after the server has accepted the data, and it still becomes
        // ClientException.
        try {
            analytics.logTask(AnalyticEvents.TaskEvent("v1_mark_synced")) {
                markHandler.markRecordsSynced()
            }
        } catch (e: Exception) {
            analytics.logEvent(AnalyticEvents.ErrorEvent("v1_exception", mutableMapOf("task" to "mark_synced")))
            throw ClientException()
        }
        analytics.logTask(AnalyticEvents.TaskEvent("v1_update_old_model")) {
            SyncOldUploadModel.getInstance().justSynced()
        }
        return true
    }

    /**
     * Maps the database file path to its upload label. runBlocking holds the sync thread until
     * uploadAndVerify returns or throws.
     */
    private fun uploadDatabase() {
        setSyncStepProgress(R.string.uploading_system_information)
        val map = mapOf((FieldTrialsApplication.getInstance().getDatabasePath(DatabaseOpenHelper.DATABASE_NAME).path to "v1_wm"))
        runBlocking {
            databaseUploader.uploadAndVerify(map)
        }
    }

    /**
     * Uploads every pending file from extras and facts, then confirms the batch. Returns true when
     * there was at least one entry, even if none had a file.
     */
    private fun syncFiles(): Boolean {
        setSyncStepProgress(R.string.sync_step_uploading_files)

        val app = FieldTrialsApplication.getInstance() as FieldTrialsApplication
        val db = app.db
        try {
            val extraDao = db.getDao(Extra::class.java) as ExtraDao
            val factDao = db.getDao(Fact::class.java) as FactDao

            // Extras are queried first and facts second, both into one list, which fixes the
            // upload order.
            val filesToUpload = ArrayList<UploadableFile>()
            extraDao.queryFileToUpload(filesToUpload, false)
            factDao.queryFileToUpload(filesToUpload, false)

            // Null files are kept so that files[i] stays aligned with filesToUpload[i] in the loop
            // below.
            val files: List<File?> = Lists.newArrayList(Iterables.transform(filesToUpload) { it?.file })

            var totalFiles = 0
            var totalSize: Long = 0
            // Totals count only non-null files. For example, entries with files of 1000 and 3000
            // bytes plus one without a file give totalFiles 2 and totalSize 4000.
            for (file in files) {
                if (file != null) {
                    totalFiles++
                    totalSize += file.length()
                }
            }

            analytics.logEvent(AnalyticEvents.TaskEvent("v1_upload_files", mutableMapOf("file_count" to totalFiles, "file_size" to totalSize)))

            // One base request is shared by every URL request, every confirmation and the final
            // batch confirmation.
            val baseRequest = baseRequestProvider.getRequest()

            var uploaded = 0
            var uploadedSize: Long = 0
            // A cancellation or failure partway through leaves earlier entries marked uploaded and
            // later ones pending for the next run.
            for (index in filesToUpload.indices) {
                checkCancellation()
                val uploadableFile = filesToUpload[index]
                val file = files[index]
                // Entries without a file are still marked as uploaded.
                if (file != null) {
                    analytics.logEvent(AnalyticEvents.TaskEvent("v1_upload_file", mutableMapOf("file" to file.name)))
                    // Each file takes three blocking steps in order: fetch an upload URL, PUT the
                    // bytes, then confirm. A rejected confirmation stops the whole loop.
                    val uploadURLResponse: UploadURLResponse = uploadableFile.getFileUploadResponse(baseRequest, api).blockingGet()
                    uploadFile(uploadURLResponse, file, uploaded, totalFiles, uploadedSize, totalSize)
                    analytics.logEvent(AnalyticEvents.TaskEvent("v1_file_uploaded", mutableMapOf("file" to file.name)))

                    val response: ConfirmFileUploadResponse = uploadableFile.confirmFileUpload(baseRequest, api).blockingGet()
                    if (!response.isSaved) {
                        analytics.logEvent(AnalyticEvents.TaskEvent("v1_file_rejected", mutableMapOf("file" to uploadableFile.fileName)))
                        throw ServerException()
                    }
                    // Counters advance only after a confirmed upload, so the progress text for the
                    // next file starts from these totals.
                    uploadedSize += file.length()
                    uploaded++
                }
                // Reached for every entry that got past the checks above, whether or not it had a
                // file.
                uploadableFile.markUploaded()
            }
            analytics.logEvent(AnalyticEvents.TaskEvent("v1_upload_files_finished", mutableMapOf("file_count" to totalFiles, "file_size" to totalSize)))

            // The batch confirmation is sent once per pass with the count of files actually
            // uploaded. Its failure is only logged, and the method still returns true.
            if (filesToUpload.isNotEmpty()) {
                try {
                    val deviceRequest = ConfirmFileUploadFinishedRequest(baseRequest.device, baseRequest.appVersion, uploaded)
                    api.confirmFileUploadFinished(deviceRequest).blockingAwait()
                } catch (e: Exception) {
                    analytics.logEvent(AnalyticEvents.ErrorEvent("v1_exception", mutableMapOf("task" to "file_confirmation_exception", "reason" to e)))
                }
                return true
            }

            return false
        } catch (e: SQLException) {
            analytics.logEvent(AnalyticEvents.ErrorEvent("v1_exception", mutableMapOf("reason" to "database_error", "task" to "fetch_files")))
            throw ClientException()
        }
    }

    /**
     * The counters describe files already finished and are used only for the progress text. The
     * whole file is read into memory before the PUT.
     */
    private fun uploadFile(uploadURL: UploadURLResponse, file: File, filesUploaded: Int, totalFiles: Int, bytesUploaded: Long, totalBytes: Long) {
        val request = Request.Builder().url(uploadURL.url)
        // A header that cannot be split into a name and a value makes the upload fail as
        // ClientException before the file is read.
        if (!uploadURL.addHeadersTo(request)) {
            throw ClientException()
        }
        var byteArray: ByteArray
        // Cancellation is checked before the read and again before the network call, so a cancel
        // during a long read skips the transfer.
        checkCancellation()
        byteArray = try {
            Files.toByteArray(file)
        } catch (e: IOException) {
            analytics.logEvent(AnalyticEvents.ErrorEvent("v1_exception", mutableMapOf("reason" to "read_file_error", "file" to file.name, "error" to e)))
            throw ClientException()
        }
        // Progress covers the whole batch. With bytesUploaded 2048, bytesRead 1024, totalBytes
        // 8192, filesUploaded 1 and totalFiles 4, the text is "2/4 (3.00/8.00 KB)".
        val body = ProgressRequestBody(byteArray) { bytesRead, _ ->
            val bytesReadKB = (bytesUploaded.toFloat() + bytesRead) / 1024
            val totalSizeKB = totalBytes.toFloat() / 1024
            val progressMessage = String.format(
                Locale.getDefault(),
                "%d/%d (%.2f/%.2f KB)",
                filesUploaded + 1,
                totalFiles,
                bytesReadKB,
                totalSizeKB
            )
            // Continuing the example, 100 × (3/8) = 37.5, which truncates to 37. With a total of
            // zero bytes the float division gives NaN, which converts to 0.
            val progressPercentage = (100 * (bytesReadKB / totalSizeKB)).toInt()
            setSyncStepProgress(R.string.sync_step_uploading_files, progressMessage, progressPercentage)
        }
        checkCancellation()
        // The body is closed right away, and only the status code is used afterwards.
        val response = requestExecutor.executeRequest(request.put(body).build(), null, false)
        response.body!!.close()
        // Only exactly 200 counts as success. Any other code, including other 2xx codes, throws
        // ServerException.
        if (response.code != SUCCESS_CODE) {
            throw ServerException()
        }
    }

    /**
     * Uses STEP_PROGRESS_INDETERMINATE as the percentage for steps that have no byte count.
     */
    private fun setSyncStepProgress(stepDescription: Int) {
        setSyncStepProgress(stepDescription, "", STEP_PROGRESS_INDETERMINATE)
    }

    private fun setSyncStepProgress(stepDescription: Int, stepProgress: String, stepProgressPercentage: Int) {
        notifyProgress()
    }

    /**
     * Sends the progress action with no extras.
     */
    private fun notifyProgress() {
        broadcaster.send(Intent("com.belvania.fieldtrials.broadcasts.sync_progress"))
    }

    /**
     * Steps 1 to 5 map to description strings. Any other number is broadcast without a
     * description, and resultCode keeps its old value.
     */
    private fun notifyProgressStep(step: Int) {
        val description: Int? = when (step) {
            1 -> R.string.sync_step_gathering_data
            2 -> R.string.sync_step_sync_request
            3 -> R.string.sync_step_saving_data
            4 -> R.string.sync_step_post_processing
            5 -> R.string.sync_step_sync_files
            else -> null
        }

        val intent = Intent("com.belvania.fieldtrials.broadcasts.sync_progress")
        intent.putExtra("sync_progress_step", step)
        if (description != null) {
            intent.putExtra("sync_progress_desc", description)
        }

        // The step number goes into attemptCount and the description into resultCode, under the
        // state lock, so getState copies see both together.
        synchronized(currentState) {
            currentState.attemptCount = step
            if (description != null) currentState.resultCode = description
        }

        broadcaster.send(intent)
    }

    private fun notifySuccess() {
        broadcaster.send(Intent("com.belvania.fieldtrials.broadcasts.sync_success"))
    }

    /**
     * The code is stored before broadcasting, so a receiver that calls getState sees the same
     * syncException value.
     */
    private fun notifyError(errorType: Int) {
        synchronized(currentState) { currentState.syncException = errorType }
        val intent = Intent("com.belvania.fieldtrials.broadcasts.sync_error")
        intent.putExtra("sync_error_type", errorType)
        broadcaster.send(intent)
    }

    /**
     * The notify methods below each pass one fixed, distinct code from 1 to 10 to notifyError.
     */
    private fun notifyAuthenticationException() {
        notifyError(1)
    }

    private fun notifyAuthorizationException() {
        notifyError(2)
    }

    private fun notifyClientException() {
        notifyError(3)
    }

    private fun notifyNetworkError() {
        notifyError(4)
    }

    private fun notifyRequestException() {
        notifyError(5)
    }

    private fun notifyServerException() {
        notifyError(6)
    }

    private fun notifyTenantExpiredException() {
        notifyError(7)
    }

    private fun notifyTrialPermissionException() {
        notifyError(8)
    }

    private fun notifyVersionOutOfDateException() {
        notifyError(9)
    }

    private fun notifyOutOfMemoryException() {
        notifyError(10)
    }

    private fun notifyUpdatedRecordsState() {
        broadcaster.send(Intent("com.belvania.fieldtrials.broadcasts.sync_updated_records_state"))
    }
}

/**
 * Copies the response's "Name: value" header strings onto the builder. Returns false at the first
 * malformed entry, and headers added before that entry stay on the builder.
 */
fun UploadURLResponse.addHeadersTo(requestBuilder: Request.Builder): Boolean {
    for (header in headers) {
        // The split is limited to 2 parts, so a value may contain colons: "Host: a:b" gives "Host"
        // and "a:b". A trailing empty part is dropped, so "X-Key:" or a string with no colon gives
        // one part and false.
        @Suppress("MagicNumber")
        val headerStorage = header.split(":".toRegex(), 2).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (headerStorage.size != 2) {
            return false
        }
        // Trimming removes spaces and control characters from both ends of the name and the value.
        val headerName = headerStorage[0].trim { it <= ' ' }
        val headerValue = headerStorage[1].trim { it <= ' ' }
        requestBuilder.addHeader(headerName, headerValue)
    }
    return true
}
