/*
 * Implements SyncMarkHandler by forwarding both marking steps to static SyncStateUtils calls. Only
 * markRecordsSynced receives the injected database helper, and markRecordsToSync takes no
 * arguments.
 */
package com.belvania.fieldtrials.sync.mark

import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.sync.SyncStateUtils

/**
 * Delegates to [SyncStateUtils] for database-based marking.
 */
class DatabaseSyncMarkHandler(
    private val database: DatabaseOpenHelper,
) : SyncMarkHandler {
    override fun markRecordsToSync() {
        SyncStateUtils.markRecordsToSync()
    }

    override fun markRecordsSynced() {
        SyncStateUtils.markRecordsSynced(database)
    }
}
