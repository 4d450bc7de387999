/*
 * Finds the area unit whose conversion factor is 1.0, treated as square meters, and caches it.
 */
package com.belvania.fieldtrials.backend.db.dao

import com.j256.ormlite.support.ConnectionSource
import com.belvania.fieldtrials.backend.db.models.Unit
import com.belvania.fieldtrials.utils.Dao

class UnitDao(connectionSource: ConnectionSource?, clazz: Class<Unit>) :
    BaseDao<com.belvania.fieldtrials.backend.db.models.Unit, String>(connectionSource, clazz) {
    /**
     * Cached per DAO instance and null until a matching unit has been found.
     */
    private var squaredMeters
            : com.belvania.fieldtrials.backend.db.models.Unit? = null

    fun getSquareMeters(): com.belvania.fieldtrials.backend.db.models.Unit? {
        // If no unit matches, the cache stays null and the query runs again on the next call.
        if (squaredMeters == null) {
            squaredMeters = Dao.unit.queryBuilder()
                .where()
                .eq("unitCategory", "area")
                .and()
                .eq("conversionFactor", "1.0")
                .query()
                .firstOrNull()
        }
        return squaredMeters
    }
}
