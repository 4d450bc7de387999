package app.download2

import app.callback.UploadableFileInfo
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Uploads the files of a sync; uploadedCount rises with each file uploaded. Returns how many were.
 */
interface FileUploadApi {
    suspend fun uploadFiles(files: List<UploadableFileInfo>, uploadedCount: MutableStateFlow<Int>): Int
}
