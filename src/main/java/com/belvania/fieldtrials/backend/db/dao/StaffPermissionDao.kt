/*
 * Keeps only the staff permissions of the given trials by deleting every row whose trial_id is not
 * in trialIds.
 */
package com.belvania.fieldtrials.backend.db.dao

import com.j256.ormlite.support.ConnectionSource
import com.belvania.fieldtrials.backend.db.models.StaffPermission
import java.sql.SQLException

class StaffPermissionDao @Throws(SQLException::class) constructor(connectionSource: ConnectionSource, clazz: Class<StaffPermission>) : BaseDao<StaffPermission, String>(connectionSource, clazz),
    DeletableByTrialEntity {

    @Throws(SQLException::class)
    override fun deletePreservingTrials(trialIds: List<String>) {
        val updateBuilder = this.deleteBuilder()
        // Under SQL NOT IN semantics, rows whose trial_id is NULL do not match and so survive this
        // delete.
        updateBuilder.where().notIn("trial_id", trialIds)
        updateBuilder.delete()
    }
}
