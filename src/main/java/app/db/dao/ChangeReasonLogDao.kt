/*
 * Moves one trial's change-reason log rows through a sync cycle. markPendingSync flags every row
 * not yet synced as preparing_for_sync, findPreparingForSync reads that batch, and markSynced then
 * marks only that batch as synced.
 */
package app.db.dao

import com.j256.ormlite.support.ConnectionSource
import com.belvania.fieldtrials.backend.db.models.ChangeReasonLog

internal class ChangeReasonLogDao(source: ConnectionSource) : BaseDao<ChangeReasonLog, String>(source, ChangeReasonLog::class.java), SyncableDao {

    /**
     * Only rows already flagged by markPendingSync change here; rows in any other state stay as
     * they are.
     */
    override fun markSynced(trialId: String) {
        val builder = updateBuilder()
        builder.updateColumnValue("state", "synced")
        builder.where().eq("state", "preparing_for_sync").and().eq("trial_id", trialId)
        builder.update()
    }

    override fun markPendingSync(trialId: String) {
        val builder = updateBuilder()
        builder.updateColumnValue("state", "preparing_for_sync")
        builder.where().ne("state", "synced").and().eq("trial_id", trialId)
        builder.update()
    }

    fun findPreparingForSync(trialId: String): List<ChangeReasonLog> {
        return queryBuilder().where().eq("state", "preparing_for_sync").and().eq("trial_id", trialId).query()
    }

}
