/*
 * Routes an uploaded file to its store on the given dispatcher: an extra file leaves the extra
 * queue, while either measurement file type updates the fact store with its entry id and order.
 */
package app.sync8

import app.callback.UploadFileType
import app.callback.UploadableFileInfo
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.StorageDao
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Updates the fact or extra store for a file depending on its type.
 */
class EventSyncer(
    private val factStore: StorageDao,
    private val extraStore: QueueDao,
    private val dispatcher: CoroutineDispatcher
): FileMarkHandler {

    override suspend fun dispatch(fileInfo: UploadableFileInfo) =
        withContext(dispatcher) {
            // As the block's value, this when must cover every type, so a new upload type won't
            // compile without a branch.
            when (val type = fileInfo.type) {
                UploadFileType.ExtraFile -> extraStore.deleteFromQueue(fileInfo.entryId)
                is UploadFileType.MeasurementMultipleFiles ->
                    factStore.updateStorage(fileInfo.entryId, type.order)

                is UploadFileType.MeasurementSingleFile ->
                    factStore.updateStorage(fileInfo.entryId, type.order)
            }
        }
}
