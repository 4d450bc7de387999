package app.sync8

import app.inappmessaging.storage.RepositoryMarker
import app.inappmessaging.storage.SyncDao
import app.inappmessaging.storage.AckHolder
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.ProgressDao
import app.inappmessaging.storage.StorageDao
import app.inappmessaging.storage.DeliveryDao
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.CountHolder
import app.inappmessaging.storage.StoreDao
import app.cash.sqldelight.Transacter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Marks the records of the stores for sync: the feedback, and the rows of the given trials.
 */
class RecordRemover(
    private val transacter: Transacter,
    private val feedbackStore: DeliveryDao,
    private val dimensionStore: SyncDao,
    private val plotStore: AnalyticsDao,
    private val changeReasonLogStore: RepositoryMarker,
    private val visitStore: StoreDao,
    private val visitLogStore: CountHolder,
    private val factStore: StorageDao,
    private val factLogStore: ProgressDao,
    private val extraStore: QueueDao,
    private val extraLogStore: AckHolder,
    private val dispatcher: CoroutineDispatcher
): ItemRemover {

    // Marks one trial's entries in every store except the feedback store as preparing for sync
    // (each store names that step its own way).
    private fun deleteFromAllTables(feedbackId: Int) {
        changeReasonLogStore.removeAt(feedbackId)
        plotStore.trimAnalytics(feedbackId)
        dimensionStore.selectAt(feedbackId)
        factStore.deleteStorageById(
            feedbackId
        )
        factLogStore.removeAt(feedbackId)
        extraStore.selectAt(feedbackId)
        extraLogStore.removeAt(feedbackId)
        visitStore.selectAt(feedbackId)
        visitLogStore.selectAt(feedbackId)
    }

    /**
     * Marks the stored feedback as preparing for sync; runs outside any transaction and leaves
     * the dependent stores untouched.
     */
    override suspend fun clearFeedback() =
        withContext(dispatcher) {
            feedbackStore.close()
        }

    /**
     * An empty list opens a transaction that marks nothing. A repeated id just runs the same
     * marks again.
     */
    override suspend fun deleteRecords(recordIds: List<Int>) =
        withContext(dispatcher) {
            transacter.transaction {
                // Every id is handled inside the same transaction, so the batch is applied as one
                // unit.
                recordIds.forEach { recordId ->
                    deleteFromAllTables(recordId)
                }
            }
        }
}
