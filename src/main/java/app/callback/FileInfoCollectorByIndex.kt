/*
 * Does the same work as the unindexed collector, restricted to the entries for one index. The
 * index goes to listStorageForId and listQueueById, and the mapped results are joined with fact
 * files first and extra files after. Both lookups run inside withContext on the injected
 * dispatcher. Directory and MIME type come from the file name, except that extra files always use
 * the pictures directory.
 */
package app.callback

import kotlinx.coroutines.CoroutineDispatcher
import app.download.DirectoryNameProvider
import app.download.directoryForFileName
import app.plot.db.FactFileForSync
import app.download.MimeTypeResolver
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.StorageDao
import kotlinx.coroutines.withContext

class FileInfoCollectorByIndex(
    private val factStore: StorageDao,
    private val extraStore: QueueDao,
    private val directoryNameProvider: DirectoryNameProvider,
    private val mimeTypeProvider: MimeTypeResolver,
    private val dispatcher: CoroutineDispatcher,
) : IndexedCallback {

    override suspend fun apply(index: Int): List<UploadableFileInfo> =
        withContext(dispatcher) {
            // An index with no matching rows in either store yields an empty list, not an error.
            buildFactFileInfos(index) + buildExtraFileInfos(index)
        }

    private fun buildExtraFileInfos(index: Int): List<UploadableFileInfo> {
        @Suppress("UNCHECKED_CAST")
        return (extraStore.listQueueById(index) as List<Pair<String, String>>).map {
            UploadableFileInfo(
                entryId = it.first,
                name = it.second,
                directory = directoryNameProvider.getPicturesDirectoryName(),
                type = UploadFileType.ExtraFile,
                mimeType = mimeTypeProvider.resolveMimeType(it.second),
            )
        }
    }

    private fun buildFactFileInfos(index: Int): List<UploadableFileInfo> {
        @Suppress("UNCHECKED_CAST")
        return (factStore.listStorageForId(index) as List<FactFileForSync>).map {
            UploadableFileInfo(
                entryId = it.entryId,
                name = it.name,
                directory = directoryNameProvider.directoryForFileName(it.name),
                type = it.type,
                mimeType = mimeTypeProvider.resolveMimeType(it.name),
            )
        }
    }
}
