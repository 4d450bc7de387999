package app.sync8

import app.callback.UploadableFileInfo

/**
 * Records in the local store that a file of a sync has been uploaded.
 */
interface FileMarkHandler {
    suspend fun dispatch(fileInfo: UploadableFileInfo)
}
