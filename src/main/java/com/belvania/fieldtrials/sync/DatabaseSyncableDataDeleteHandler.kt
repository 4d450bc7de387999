/*
 * Removes synced data from one database table according to a SyncableDataDeleteStrategy. ClearAll
 * empties the whole table through ORMLite, while KeepUnchanged passes the trial ids to the table's
 * DAO, which deletes while preserving those trials.
 */
package com.belvania.fieldtrials.sync

import com.j256.ormlite.table.TableUtils
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.backend.db.dao.DeletableByTrialEntity
import com.belvania.fieldtrials.sync.response.SyncableDataDeleteHandler
import com.belvania.fieldtrials.sync.response.SyncableDataDeleteStrategy

/**
 * An implementation of [SyncableDataDeleteHandler] that utilises the [DatabaseOpenHelper] for deleting data.
 */
class DatabaseSyncableDataDeleteHandler(private val database: DatabaseOpenHelper) : SyncableDataDeleteHandler {

    override fun <T> delete(
        trialsToKeep: List<String>,
        tableClass: Class<T>,
        strategy: SyncableDataDeleteStrategy
    ): Int {
        // The when has no else branch, so it must cover every strategy; a new strategy value needs
        // a branch here.
        return when (strategy) {
            SyncableDataDeleteStrategy.ClearAll -> clear(tableClass)
            SyncableDataDeleteStrategy.KeepUnchanged -> preserveTrials(tableClass, trialsToKeep)
        }
    }

    private fun <T> clear(table: Class<T>): Int {
        return TableUtils.clearTable(database.connectionSource, table)
    }

    private fun <T> preserveTrials(onTable: Class<T>, trials: List<String>): Int {
        // The DAO for this table must implement DeletableByTrialEntity, or the cast on the next
        // line throws ClassCastException.
        val dao = database.getDao(onTable)
        (dao as DeletableByTrialEntity).deletePreservingTrials(trials)
        return 1 // The deletion count isn't tracked here
    }
}
