/*
 * Maps a log row that ties a reason text and a state to a Fact, its FactLog, a BrameTor and a
 * Trial, all stored as foreign ids through ORMLite.
 */
package com.belvania.fieldtrials.backend.db.models

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import com.belvania.fieldtrials.backend.db.dao.ChangeReasonLogDao

@DatabaseTable(daoClass = ChangeReasonLogDao::class)
class ChangeReasonLog() : AbstractModelWithId() {

    @DatabaseField(canBeNull = false, foreign = true)
    lateinit var fact: Fact

    @DatabaseField(canBeNull = false, foreign = true)
    lateinit var factLog: FactLog

    @DatabaseField(canBeNull = false, foreign = true)
    lateinit var brameTor: BrameTor

    @DatabaseField
    lateinit var reason: String

    /**
     * The column defaults to "draft" when the table is created; as with every lateinit field here,
     * reading it before it is set throws.
     */
    @DatabaseField(defaultValue = "draft")
    lateinit var state: String

    @DatabaseField(canBeNull = false, foreign = true)
    lateinit var trial: Trial

    companion object {
        /**
         * Default foreign column name of trial, used to filter logs by trial.
         */
        const val TRIAL_ID = "trial_id"
    }
}
