/*
 * Turns change reason logs picked for sync into flat records that carry ids instead of linked
 * objects. fetch reads them through the shared DAO and SyncStateUtils, and the class holds only
 * the outgoing values.
 */
package com.belvania.fieldtrials.sync.api.data

import com.belvania.fieldtrials.backend.db.models.ChangeReasonLog
import com.belvania.fieldtrials.sync.SyncStateUtils
import com.belvania.fieldtrials.utils.Dao

class SyncChangeReasonLog(
    val id: String,
    val fact_log_id: String,
    val fact_id: String,
    val measurement_meta_id: String,
    val reason: String,
    val trial_id: String
) {

  companion object {

    /**
     * Maps each log that SyncStateUtils selects for sync into an outgoing record.
     */
    fun fetch(): List<SyncChangeReasonLog> {
      val dao = Dao.changeReasonLog

      // The fact log and fact ids go through toString, while the brameTor and trial ids are used
      // as they are.
      return SyncStateUtils
          .queryToSync(dao)
          .map { log: ChangeReasonLog ->
            SyncChangeReasonLog(
                id = log.id,
                fact_log_id = log.factLog.id.toString(),
                fact_id = log.fact.id.toString(),
                measurement_meta_id = log.brameTor.id,
                reason = log.reason,
                trial_id = log.trial.id
            )
          }
    }
  }
}
