/*
 * Implements AuthUiBridge by forwarding each callback to a SyncStates update; only the reset path
 * passes the database helper along.
 */
package app.db.maintenance

import app.sync.core.SyncStates
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper

class DeletionHelper(private val database: DatabaseOpenHelper) : AuthUiBridge {

    override fun clearData() {
        SyncStates.markAllPreparing()
    }

    override fun resetDatabase() {
        SyncStates.markAllSynced(database)
    }
}
