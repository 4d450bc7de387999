/*
 * Maps a permission row tying a required Trial to an optional ScheduledVisit and an optional Site,
 * stored as foreign ids through ORMLite.
 */
package com.belvania.fieldtrials.backend.db.models

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import com.belvania.fieldtrials.backend.db.dao.StaffPermissionDao

@DatabaseTable(daoClass = StaffPermissionDao::class)
class StaffPermission : AbstractModelWithId() {

    /**
     * scheduledVisit and site may stay null, while trial must be set before the row is written.
     */
    @DatabaseField(canBeNull = true, foreign = true)
    var scheduledVisit: ScheduledVisit? = null

    @DatabaseField(canBeNull = true, foreign = true)
    var site: Site? = null

    @DatabaseField(canBeNull = false, foreign = true)
    lateinit var trial: Trial

    companion object {
        const val TRIAL_ID = "trial_id"
    }
}
