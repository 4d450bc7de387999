/*
 * Maps a trial treatment row with its name, order, control and disabled flags, and an optional
 * link to its Trial.
 */
package com.belvania.fieldtrials.backend.db.models

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import com.belvania.fieldtrials.backend.db.dao.TreatmentDao

@DatabaseTable(daoClass = TreatmentDao::class)
data class Treatment @JvmOverloads constructor(
        @DatabaseField(columnName = "_id", id = true)
        var id: String = "",
        @DatabaseField(canBeNull = false)
        var name: String = "",
        @DatabaseField(canBeNull = false)
        var order: Int = 0,
        @DatabaseField(canBeNull = false)
        var control: Boolean = false,
        @DatabaseField(canBeNull = false)
        var disabled: Boolean = false,
        @DatabaseField(foreign = true)
        var trial: Trial? = null
) {
    companion object {
        /**
         * Default foreign column name of trial, for selecting treatments by trial.
         */
        const val TRIAL_ID = "trial_id"
    }
}
