package app.plot.db

import app.callback.UploadFileType

/**
 * A fact's file that waits for its upload, as the sync's file collector
 * (app/callback/FileInfoCollectorByIndex) reads it from the fact store: the fact id, the file's
 * name and which measurement (and picture) it belongs to.
 */
data class FactFileForSync(
    val entryId: String,
    val name: String,
    val type: UploadFileType,
)
