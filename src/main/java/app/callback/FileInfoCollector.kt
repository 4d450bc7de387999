/*
 * Builds the upload list from two sources, on the injected dispatcher. Stored fact files come from
 * listStorageAll, and extra files come from the queue heads. Each entry becomes an
 * UploadableFileInfo whose directory and MIME type are derived from its file name. Fact files keep
 * their stored type, while every extra file is typed ExtraFile.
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

class FileInfoCollector(
    private val factStore: StorageDao,
    private val extraStore: QueueDao,
    private val directoryNameProvider: DirectoryNameProvider,
    private val mimeTypeProvider: MimeTypeResolver,
    private val dispatcher: CoroutineDispatcher,
) : ValueCallback {

    override suspend fun apply(): List<UploadableFileInfo> = withContext(dispatcher) {
        // Fact-file entries always come before extra-file entries. An empty source simply adds
        // nothing to the result.
        buildFactFileInfos() + buildExtraFileInfos()
    }

    private fun buildExtraFileInfos(): List<UploadableFileInfo> {
        @Suppress("UNCHECKED_CAST")
        return (extraStore.listQueueHeads() as List<Pair<String, String>>).map {
            UploadableFileInfo(
                entryId = it.first,
                name = it.second,
                directory = directoryNameProvider.getPicturesDirectoryName(),
                type = UploadFileType.ExtraFile,
                mimeType = mimeTypeProvider.resolveMimeType(it.second),
            )
        }
    }

    private fun buildFactFileInfos(): List<UploadableFileInfo> {
        @Suppress("UNCHECKED_CAST")
        return (factStore.listStorageAll() as List<FactFileForSync>).map {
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
