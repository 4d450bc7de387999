package app.sync8

import storage.ChangeReasonLogStore
import storage.DimensionStore
import storage.ExtraLogStore
import storage.ExtraStore
import storage.FactLogStore
import storage.FactStore
import storage.FeedbackStore
import storage.PlotStore
import storage.VisitLogStore
import storage.VisitStore
import db.query.Transacter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Removes records from the stores.
 */
class RecordRemover(
    private val transacter: Transacter,
    private val feedbackStore: FeedbackStore,
    private val dimensionStore: DimensionStore,
    private val plotStore: PlotStore,
    private val changeReasonLogStore: ChangeReasonLogStore,
    private val visitStore: VisitStore,
    private val visitLogStore: VisitLogStore,
    private val factStore: FactStore,
    private val factLogStore: FactLogStore,
    private val extraStore: ExtraStore,
    private val extraLogStore: ExtraLogStore,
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
