package com.belvania.fieldtrials.sync.response

import com.j256.ormlite.misc.TransactionManager
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponse
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper

/**
 * Wraps sync response handling in a database transaction.
 * If any operation fails, all changes are rolled back.
 */
class TransactionalSyncResponseHandler(
    private val database: DatabaseOpenHelper,
    deleteHandler: SyncDeleteHandler,
    saveHandler: SyncSaveHandler,
) : SyncResponseHandler(
        deleteHandler = deleteHandler,
        saveHandler = saveHandler,
    ) {
    override fun handle(response: SyncDataResponse) {
        // Delete and save share one transaction, so a failing save also rolls back the deletion.
        TransactionManager.callInTransaction(database.connectionSource) {
            super.handle(response)
            // The lambda must return a value; it is ignored.
            null
        }
    }
}
