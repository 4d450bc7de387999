package app.callback

import kotlinx.coroutines.CoroutineDispatcher
import app.download.DirectoryNameProvider
import app.download.DirectoryResolver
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

    /**
     * Like FileInfoCollector but limited to one index. Fact entries come first, then queue
     * entries, both read on the dispatcher.
     */
    override suspend fun invoke(index: Int): List<UploadableFileInfo> =
        withContext(dispatcher) {
            buildFactFileInfos(index) + buildExtraFileInfos(index)
        }

    private fun buildExtraFileInfos(index: Int): List<UploadableFileInfo> {
        // Pair.first is the entry id, second the file name. Every queue file goes to the pictures
        // directory as ExtraFile.
        return extraStore.listQueueById(index).map {
            UploadableFileInfo(
                entryId = it.first,
                name = it.second,
                directory = directoryNameProvider.picturesDirectoryName,
                type = UploadFileType.ExtraFile,
                mimeType = mimeTypeProvider.resolveMimeType(it.second),
            )
        }
    }

    private fun buildFactFileInfos(index: Int): List<UploadableFileInfo> {
        // The directory is derived from each file name, not fixed as for queue files.
        return factStore.listStorageForId(index).map {
            UploadableFileInfo(
                entryId = it.entryId,
                name = it.name,
                directory = DirectoryResolver.directoryForFileName(
                    directoryNameProvider,
                    it.name,
                ),
                type = it.type,
                mimeType = mimeTypeProvider.resolveMimeType(it.name),
            )
        }
    }
}
