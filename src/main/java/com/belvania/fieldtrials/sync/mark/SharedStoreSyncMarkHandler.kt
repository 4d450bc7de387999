package com.belvania.fieldtrials.sync.mark

import app.cash.sqldelight.Transacter
import app.inappmessaging.storage.AckHolder
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.CountHolder
import app.inappmessaging.storage.DeliveryDao
import app.inappmessaging.storage.ProgressDao
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.RepositoryMarker
import app.inappmessaging.storage.StorageDao
import app.inappmessaging.storage.StoreDao
import app.inappmessaging.storage.SyncDao

/**
 * The v1 run's marks (the store split): the legacy store's rows as before (DatabaseSyncMarkHandler; the legacy
 * migration uploads them), then every unsynced row of the shared store, in one transaction. markRecordsToSync claims
 * them (preparing_for_sync: what SyncPayloadBuilder sends); markRecordsSynced, after the answer, sets the claimed rows
 * synced. Rows edited in between were moved back to committed and wait for the next run. Each store names the two steps
 * its own way; RecordRemover and DataSyncer take the same steps per trial for the v2 run.
 */
class SharedStoreSyncMarkHandler(
    private val legacy: SyncMarkHandler,
    private val transacter: Transacter,
    private val dimensionStore: SyncDao,
    private val factStore: StorageDao,
    private val factLogStore: ProgressDao,
    private val extraStore: QueueDao,
    private val extraLogStore: AckHolder,
    private val visitStore: StoreDao,
    private val visitLogStore: CountHolder,
    private val plotStore: AnalyticsDao,
    private val changeReasonLogStore: RepositoryMarker,
    private val feedbackStore: DeliveryDao,
) : SyncMarkHandler {

    override fun markRecordsToSync() {
        legacy.markRecordsToSync()
        transacter.transaction {
            dimensionStore.refresh()
            factStore.closeStorage()
            factLogStore.close()
            extraStore.refresh()
            extraLogStore.close()
            visitStore.refresh()
            visitLogStore.refresh()
            plotStore.clearAnalytics()
            changeReasonLogStore.close()
            feedbackStore.close()
        }
    }

    override fun markRecordsSynced() {
        legacy.markRecordsSynced()
        transacter.transaction {
            dimensionStore.close()
            factStore.clearStorage()
            factLogStore.refresh()
            extraStore.close()
            extraLogStore.refresh()
            visitStore.close()
            visitLogStore.close()
            plotStore.closeAnalytics()
            changeReasonLogStore.refresh()
            feedbackStore.refresh()
        }
    }
}
