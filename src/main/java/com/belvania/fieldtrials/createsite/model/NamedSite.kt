/*
 * Holds a site name with optional latitude and longitude, and builds a list of these from any raw
 * query run on the site DAO.
 */
package com.belvania.fieldtrials.createsite.model

import com.belvania.fieldtrials.utils.Dao
import java.sql.SQLException

data class NamedSite(
        val name: String,
        val lat: Double?,
        val lng: Double?
) {
    companion object {
        @Throws(SQLException::class)
        fun fromQuery(query: String, vararg args: String): List<NamedSite> {
            // The query must return name, latitude and longitude as its first three columns.
            // Coordinates that are null or not numeric become null.
            return Dao.site
                    .queryRaw(
                            query,
                            *args
                    )
                    .map { NamedSite(it[0], it[1]?.toDoubleOrNull(), it[2]?.toDoubleOrNull()) }
        }
    }
}
