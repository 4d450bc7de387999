/*
 * Uploads files one at a time and reports how many succeeded. For each file it asks the API for an
 * upload target, passes the file and that response to the Downloader, then confirms the upload
 * through the API. The file's type picks the measurement or extra-file endpoints. Progress goes to
 * a caller-owned state flow as each file finishes, and the mark handler is called only after the
 * whole batch succeeds.
 */
package app.download2

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import app.auth.AppCredentials
import app.auth.ClientProvider
import app.callback.UploadFileType
import app.callback.UploadableFileInfo
import app.sync8.FileMarkHandler
import com.elberix.evrivel.quicktrialscore.networking.models.response.UploadURLResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.ConfirmFileUploadResponse
import networking.request.ConfirmFileUploadRequest
import networking.request.ConfirmMeasurementUploadRequest
import networking.request.FileUploadRequest
import networking.request.MeasurementUploadRequest

class FileUploadManager(
    appVersionProvider: AppCredentials,
    deviceInfoProvider: ClientProvider,
    private val fileMarkHandler: FileMarkHandler,
    private val api: CloudSyncApi,
    private val fileUploadService: Downloader,
    private val dispatcher: CoroutineDispatcher
) : FileUploadApi {

    /**
     * Read once at construction, so every request from this instance carries the same device and
     * version values.
     */
    private val deviceInfo = deviceInfoProvider.getClient()
    private val appVersion = appVersionProvider.getPrimaryValue()

    /**
     * Files run in list order, each finishing before the next starts. An exception from any API
     * call ends the loop and propagates; uploadedCount stays raised for the earlier files, and
     * nothing is marked.
     */
    override suspend fun uploadFiles(
        files: List<UploadableFileInfo>,
        uploadedCount: MutableStateFlow<Int>
    ): Int = withContext(dispatcher) {
        val uploadedFiles = mutableListOf<UploadableFileInfo>()
        files.forEach { file ->
            if (uploadAndMark(file)) {
                uploadedFiles.add(file)
                // Adds to whatever value the flow already holds and does not reset it. With three
                // files where the second fails, it rises by two and 2 is returned.
                uploadedCount.value += 1
            }
        }
        // The batch is marked only when every file was uploaded
        if (files.isNotEmpty() && uploadedFiles.size == files.size) {
            // Only the first file of the batch is passed to the handler.
            fileMarkHandler.dispatch(files.first())
        }
        return@withContext uploadedFiles.size
    }

    /**
     * Runs after the file body has been sent. The multiple-files case sends its id as pictureId,
     * the single-file case sends null, and extra files send no order.
     */
    private suspend fun submitFileMetadata(file: UploadableFileInfo): ConfirmFileUploadResponse {
        return when (val uploadType = file.type) {
            is UploadFileType.MeasurementMultipleFiles -> api.confirmMeasurementFileUploaded(
                ConfirmMeasurementUploadRequest(
                    device = deviceInfo,
                    appVersion = appVersion,
                    id = file.entryId,
                    order = uploadType.order,
                    pictureId = uploadType.id
                )
            )

            is UploadFileType.MeasurementSingleFile -> api.confirmMeasurementFileUploaded(
                ConfirmMeasurementUploadRequest(
                    device = deviceInfo,
                    appVersion = appVersion,
                    id = file.entryId,
                    order = uploadType.order,
                    pictureId = null
                )
            )

            UploadFileType.ExtraFile -> api.confirmFileUploaded(
                ConfirmFileUploadRequest(
                    device = deviceInfo,
                    appVersion = appVersion,
                    id = file.entryId
                )
            )
        }
    }

    /**
     * Builds the upload-target request, with contentType taken from the file's mime type; the
     * branches differ as in submitFileMetadata.
     */
    private suspend fun submitFileChunk(file: UploadableFileInfo): UploadURLResponse {
        return when (val uploadType = file.type) {
            is UploadFileType.MeasurementMultipleFiles -> api.requestMeasurementUploadUrl(
                MeasurementUploadRequest(
                    appVersion = appVersion,
                    device = deviceInfo,
                    id = file.entryId,
                    order = uploadType.order,
                    contentType = file.mimeType,
                    pictureId = uploadType.id
                )
            )
            is UploadFileType.MeasurementSingleFile -> api.requestMeasurementUploadUrl(
                MeasurementUploadRequest(
                    appVersion = appVersion,
                    device = deviceInfo,
                    id = file.entryId,
                    order = uploadType.order,
                    contentType = file.mimeType,
                    pictureId = null
                )
            )

            UploadFileType.ExtraFile -> api.requestUploadUrl(
                FileUploadRequest(
                    appVersion = appVersion,
                    device = deviceInfo,
                    id = file.entryId,
                    contentType = file.mimeType
                )
            )
        }
    }

    /**
     * True only when both the transfer and the confirmation succeed; a failed transfer skips the
     * confirmation call.
     */
    private suspend fun uploadAndMark(file: UploadableFileInfo): Boolean {
        return withContext(dispatcher) {
            val uploadUrl = submitFileChunk(file)
            val isUploaded = fileUploadService.download(file, uploadUrl)
            if (!isUploaded) return@withContext false
            // The result comes from the confirmation's isSaved flag, so bytes that were accepted
            // but not saved count as a failure.
            submitFileMetadata(file).isSaved
        }
    }

}
