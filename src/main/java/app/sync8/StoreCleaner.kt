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
 * Clears all stores in a single transaction.
 */
class StoreCleaner(
    private val transacter: Transacter,
    private val dimensionStore: DimensionStore,
    private val plotStore: PlotStore,
    private val feedbackStore: FeedbackStore,
    private val changeReasonLogStore: ChangeReasonLogStore,
    private val visitStore: VisitStore,
    private val visitLogStore: VisitLogStore,
    private val factStore: FactStore,
    private val factLogStore: FactLogStore,
    private val extraStore: ExtraStore,
    private val extraLogStore: ExtraLogStore,
    private val dispatcher: CoroutineDispatcher
): StoreCleanup {

    /**
     * Runs on the injected dispatcher. Unlike RecordRemover, this also empties the feedback store
     * along with everything else.
     */
    override suspend fun clearAll() = withContext(dispatcher) {
        // All ten deletes share one transaction, so the stores are emptied together rather than
        // one by one as separate writes.
        transacter.transaction {
            // Clear all records
            dimensionStore.deleteAll()
            plotStore.deleteAll()
            feedbackStore.deleteAll()
            changeReasonLogStore.deleteAll()
            visitStore.deleteAll()
            visitLogStore.deleteAll()
            factStore.deleteAll()
            factLogStore.deleteAll()
            extraStore.deleteAll()
            extraLogStore.deleteAll()
        }
    }
}
