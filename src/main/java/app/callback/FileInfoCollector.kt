package app.callback

import kotlinx.coroutines.CoroutineDispatcher
import app.download.DirectoryNameProvider
import app.download.DirectoryResolver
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

    /**
     * Both stores are read on the given dispatcher. Fact-store entries always come before queue
     * entries in the result.
     */
    override suspend operator fun invoke(): List<UploadableFileInfo> = withContext(dispatcher) {
        buildFactFileInfos() + buildExtraFileInfos()
    }

    private fun buildExtraFileInfos(): List<UploadableFileInfo> {
        // Pair.first is the entry id and second the file name. Queue files always go to the
        // pictures directory as ExtraFile, whatever their name.
        return extraStore.listQueueHeads().map {
            UploadableFileInfo(
                entryId = it.first,
                name = it.second,
                directory = directoryNameProvider.picturesDirectoryName,
                type = UploadFileType.ExtraFile,
                mimeType = mimeTypeProvider.resolveMimeType(it.second),
            )
        }
    }

    private fun buildFactFileInfos(): List<UploadableFileInfo> {
        return factStore.listStorageAll().map {
            // Unlike queue files, the directory here is chosen from the file name.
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
