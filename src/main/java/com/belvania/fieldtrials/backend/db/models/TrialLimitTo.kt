package com.belvania.fieldtrials.backend.db.models

import com.belvania.fieldtrials.backend.db.dao.TrialLimitToDao
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * The brameTor and dimension pair is unique, and neither may be null.
 */
@DatabaseTable(daoClass =  TrialLimitToDao::class)
data class TrialLimitTo @JvmOverloads constructor(

    @DatabaseField(foreign = true, uniqueCombo = true, canBeNull = false)
    val brameTor: BrameTor = BrameTor(),

    @DatabaseField(foreign = true, uniqueCombo = true, canBeNull = false)
    val dimension: Dimension = Dimension()

) {
    companion object {
        /**
         * This matches ORMLite's default column name for the foreign brameTor field, so
         * renaming that field breaks queries using this.
         */
        const val MEASUREMENT_META_ID = "brameTor_id"
    }
}
