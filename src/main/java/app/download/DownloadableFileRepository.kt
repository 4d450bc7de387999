/*
 * Gathers file records from several stores and turns them into DownloadableFileModel values that
 * carry a directory name. getAllDownloadableFiles lists trial documents first, then picture and
 * choice records, all stamped with the current time. getFinishedFiles merges stored entries with
 * queued extras as plain name and URL pairs. getSortedDownloadableFiles merges timestamped stored
 * and queued entries and orders them newest first using the nested comparator.
 */
package app.download

import app.inappmessaging.storage.ItemReader
import app.inappmessaging.storage.MapDao
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.SessionMarker
import app.inappmessaging.storage.StorageDao
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import app.models.BrameTorPictureModel
import app.models.TrialDocumentModel
import app.trial3.Extra

class DownloadableFileRepository(
    private val trialDocumentStore: SessionMarker,
    private val brameTorPictureStore: MapDao,
    private val brameTorChoiceStore: ItemReader,
    private val factStore: StorageDao,
    private val extraStore: QueueDao,
    private val urlGenerator: ControllerSource,
    private val directoryNameProvider: DirectoryNameProvider,
    private val dispatcher: CoroutineDispatcher,
) : ManifestSource {

    /**
     * Each record is stamped with Clock.System.now() while the list is built, so the times reflect
     * this call rather than the files; both groups go to the pictures directory.
     */
    private fun getMeasurementItems(): List<DownloadableFileModel> =
        (brameTorPictureStore.getAll() as List<BrameTorPictureModel>).map {
            DownloadableFileModel(
                name = it.filename,
                url = it.fileUrl,
                timestamp = Clock.System.now(),
                directory = directoryNameProvider.getPicturesDirectoryName()
            )
        } + (brameTorChoiceStore.listItems() as List<GenericFileModel>).map {
            DownloadableFileModel(
                name = it.name,
                url = it.url,
                timestamp = Clock.System.now(),
                directory = directoryNameProvider.getPicturesDirectoryName()
            )
        }

    /**
     * The URL is built by urlGenerator from the document id, not taken from the record, and every
     * document goes to the documents directory.
     */
    private fun getTrialDocumentItems(): List<DownloadableFileModel> =
        (trialDocumentStore.getAll() as List<TrialDocumentModel>).map {
            DownloadableFileModel(
                name = it.filename,
                url = urlGenerator.buildDownloadUrl(it.id),
                timestamp = Clock.System.now(),
                directory = directoryNameProvider.getDocumentsDirectoryName()
            )
        }

    override fun getAllDownloadableFiles(): List<DownloadableFileModel> =
        getTrialDocumentItems() + getMeasurementItems()

    /**
     * A null filename or url on an extra becomes an empty string, so queued extras are kept rather
     * than dropped.
     */
    override fun getFinishedFiles(): List<GenericFileModel> =
        factStore.listStorage() as List<GenericFileModel> +
            (extraStore.listQueue() as List<Extra>).map { GenericFileModel(it.filename ?: "", it.url ?: "") }

    /**
     * Stored entries get a directory chosen from their extension, while queued entries always go
     * to pictures.
     */
    override fun getSortedDownloadableFiles(): List<DownloadableFileModel> =
        ((factStore.listStorageNames() as List<Pair<GenericFileModel, Instant>>).map {
            DownloadableFileModel(
                name = it.first.name,
                url = it.first.url,
                timestamp = it.second,
                directory = directoryNameProvider.directoryForFileName(it.first.name)
            )
        } + (extraStore.listQueueItems() as List<Pair<GenericFileModel, Instant>>).map {
            DownloadableFileModel(
                name = it.first.name,
                url = it.first.url,
                timestamp = it.second,
                directory = directoryNameProvider.getPicturesDirectoryName()
            )
        }).sortedWith(DownloadableFileComparator())

    // Orders newest files first.
    class DownloadableFileComparator : Comparator<DownloadableFileModel> {
        // The arguments are swapped so that later instants sort first: comparing 10:00 with 11:00
        // gives a positive result, so 11:00 comes first; a null model sorts after all others.
        override fun compare(o1: DownloadableFileModel?, o2: DownloadableFileModel?): Int {
            return compareValues(o2?.timestamp, o1?.timestamp)
        }
    }
}
