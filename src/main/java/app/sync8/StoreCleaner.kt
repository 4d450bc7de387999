/*
 * Empties all ten stores at once. clearAll switches to the given dispatcher and runs one deleteAll
 * per store inside a single SQLDelight transaction, so the stores are cleared as one unit rather
 * than store by store.
 */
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
 * Clears all stores in a single transaction.
 */
class StoreCleaner(
    private val transacter: Transacter,
    private val dimensionStore: SyncDao,
    private val plotStore: AnalyticsDao,
    private val feedbackStore: DeliveryDao,
    private val changeReasonLogStore: RepositoryMarker,
    private val visitStore: StoreDao,
    private val visitLogStore: CountHolder,
    private val factStore: StorageDao,
    private val factLogStore: ProgressDao,
    private val extraStore: QueueDao,
    private val extraLogStore: AckHolder,
    private val dispatcher: CoroutineDispatcher
): StoreCleanup {

    override suspend fun clearAll() = withContext(dispatcher) {
        // An exception from any deleteAll rolls back the deletes already made, leaving every store
        // as it was.
        transacter.transaction {
            // Clear all records
            dimensionStore.deleteAll()
            plotStore.deleteAll()
            // The feedback store is cleared here too, unlike RecordRemover's per-record pass,
            // which leaves it untouched.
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
