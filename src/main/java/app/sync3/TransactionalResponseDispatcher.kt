/*
 * Runs the inherited dispatch inside one ORMLite transaction on the database's connection source.
 * The deletion and the save therefore commit together, and an exception rolls both back.
 */
package app.sync3

import app.syncdata.SyncDataResponse
import com.j256.ormlite.misc.TransactionManager
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import java.util.concurrent.Callable

class TransactionalResponseDispatcher(
    private val database: DatabaseOpenHelper,
    deleteHandler: TrialDeleteHandler,
    saveHandler: ResponseSaveHandler
) : ResponseDispatcher(deleteHandler, saveHandler) {

    override fun dispatch(response: SyncDataResponse) {
        TransactionManager.callInTransaction(
            database.connectionSource,
            Callable<Void?> {
                super.dispatch(response)
                // The Callable is typed Void?, so null is its only possible return value.
                null
            }
        )
    }
}
