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
 * Removes records from the stores.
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

    // Removes the entries for one id from every store except the feedback store
    private fun deleteFromAllTables(feedbackId: Int) {
        // Callers pass record ids here, so each record id is used as a feedback id. The feedback
        // row itself is left in place; only clearFeedback removes feedback.
        changeReasonLogStore.deleteByFeedbackId(feedbackId)
        plotStore.deleteByFeedbackId(feedbackId)
        dimensionStore.deleteByFeedbackId(feedbackId)
        factStore.deleteByFeedbackId(
            feedbackId
        )
        factLogStore.deleteByFeedbackId(feedbackId)
        extraStore.deleteByFeedbackId(feedbackId)
        extraLogStore.deleteByFeedbackId(feedbackId)
        visitStore.deleteByFeedbackId(feedbackId)
        visitLogStore.deleteByFeedbackId(feedbackId)
    }

    /**
     * Runs outside any transaction and leaves the dependent stores untouched.
     */
    override suspend fun clearFeedback() =
        withContext(dispatcher) {
            feedbackStore.deleteAll()
        }

    /**
     * An empty list opens a transaction that deletes nothing. A repeated id just runs the same
     * deletes again.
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
