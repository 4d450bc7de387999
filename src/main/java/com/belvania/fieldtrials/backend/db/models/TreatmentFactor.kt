/*
 * Links a treatment to a DDMLimitTo row; ORMLite stores both as required foreign keys and rejects
 * a second row with the same pair.
 */
package com.belvania.fieldtrials.backend.db.models

import com.belvania.fieldtrials.backend.db.dao.TreatmentFactorDao
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(daoClass = TreatmentFactorDao::class)
data class TreatmentFactor @JvmOverloads constructor(
    @DatabaseField(foreign = true, uniqueCombo = true, canBeNull = false)
    var treatment: Treatment = Treatment(),

    @DatabaseField(foreign = true, uniqueCombo = true, canBeNull = false)

    var ddmLimitTo: DDMLimitTo = DDMLimitTo(),
)
