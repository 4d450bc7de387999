package com.belvania.fieldtrials.sync.response

import app.sync10.TaskExecutor
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponse
import kotlinx.coroutines.runBlocking

/**
 * The v1 answer saved as before (OrmLite, in one transaction: the overview reads it) and then into the shared store
 * (StoreSynchronizer: the main screen's lists, site selection and the filters read it). Part of the
 * store split: two writes of the same answer.
 */
class SharedStoreSyncResponseHandler(
    database: DatabaseOpenHelper,
    deleteHandler: SyncDeleteHandler,
    saveHandler: SyncSaveHandler,
    private val sharedStore: TaskExecutor,
) : SyncResponseHandler(deleteHandler, saveHandler) {
    private val ormLite = TransactionalSyncResponseHandler(database, deleteHandler, saveHandler)

    override fun handle(response: SyncDataResponse) {
        ormLite.handle(response)
        runBlocking { sharedStore.execute(response) }
    }
}
