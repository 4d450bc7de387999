/*
 * Builds the choice list of source sites for a dataset. The list starts with a title entry and
 * then adds one option for each dimension returned by a raw SQL query, carrying the id, the name
 * and the site's country.
 */
package com.belvania.fieldtrials.createsite

import com.belvania.fieldtrials.utils.Dao
import com.belvania.fieldtrials.utils.SelectionOption
import java.sql.SQLException

class SourceSiteOption(
    val id: String?,
    val name: String,
    val countryId: Int?) : SelectionOption(id, name) {
    companion object {
        @Throws(SQLException::class)
        fun fromQuery(selectTitle: String, args: Array<String>): List<SourceSiteOption> {
            val options = mutableListOf<SourceSiteOption>()
            // The first entry holds selectTitle with a null id and null country, so the list is
            // never empty even when the query returns no rows.
            options.add(SourceSiteOption(null, selectTitle, null))
            // The query keeps sites whose dimension is allowed by a plot-use dimension meta of the
            // dataset bound to the single ? placeholder from args. Results are ordered by name,
            // then by dimension id.
            Dao
                    .trial
                    .queryRaw(
                        "SELECT     " +
                                "d._id," +
                                "    d.name," +
                                "     s.country_id " +
                                "FROM     datasetdimensionmeta ddm" +
                                "         JOIN     ddmlimitto l ON l.datasetDimensionMeta_id = ddm._id" +
                                "         JOIN     site s ON s.dimension_id = l.dimension_id" +
                                "         JOIN     dimension d ON d._id = s.dimension_id " +
                                "WHERE     ddm.dataset_id = ?     AND ddm.useForPlot " +
                                "ORDER BY     2, 1",
                            *args
                    )
                    .forEach {
                        // Raw columns arrive as strings: 0 is the dimension id, 1 its name and 2
                        // the site's country id. toInt throws on non-numeric text, while a null
                        // country stays null.
                        options.add(SourceSiteOption(it[0], it[1], it[2]?.toInt()))
                    }
            return options
        }
    }
}
