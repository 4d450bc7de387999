/*
 * Moves a trial's change reason logs through a sync cycle. markRecordsToSync moves every
 * not-yet-synced row to preparing_for_sync. fetchForTrial reads exactly those rows for upload.
 * markRecordsSynced then marks only them as synced.
 */
package com.belvania.fieldtrials.backend.db.dao

import com.j256.ormlite.support.ConnectionSource
import com.belvania.fieldtrials.backend.db.models.ChangeReasonLog
import java.sql.SQLException

class ChangeReasonLogDao @Throws(SQLException::class) constructor(connectionSource: ConnectionSource?) : BaseDao<ChangeReasonLog, String>(connectionSource, ChangeReasonLog::class.java), SyncStateSettableEntity {
    @Throws(SQLException::class)
    override fun markRecordsToSync(trialId: String) {
        val updateBuilder = updateBuilder()
        updateBuilder.updateColumnValue("state", "preparing_for_sync")
                .where()
                .ne("state", "synced")
                .and()
                .eq("trial_id", trialId)
        updateBuilder.update()
    }

    @Throws(SQLException::class)
    override fun markRecordsSynced(trialId: String) {
        val updateBuilder = updateBuilder()
        updateBuilder.updateColumnValue("state", "synced")
                .where()
                .eq("state", "preparing_for_sync")
                .and()
                .eq("trial_id", trialId)
        updateBuilder.update()
    }

    @Throws(SQLException::class)
    fun fetchForTrial(trialId: String): List<ChangeReasonLog> {
        return queryBuilder().where()
                .eq("state", "preparing_for_sync")
                .and()
                .eq("trial_id", trialId)
                .query()
    }
}
