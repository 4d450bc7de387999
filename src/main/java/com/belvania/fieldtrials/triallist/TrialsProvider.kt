/*
 * Loads the trials that match the crop, customer and partner filters and the search text. It
 * builds a raw query and has the DAO map each row.
 */
package com.belvania.fieldtrials.triallist

import com.elberix.evrivel.quicktrialscore.dataProvider.TrialFilterQueryProvider
import com.belvania.fieldtrials.backend.db.dao.TrialDao
import com.belvania.fieldtrials.backend.db.models.Trial
import java.sql.SQLException

class TrialsProvider(
    private val dao: TrialDao,
    private val queryProvider: TrialFilterQueryProvider
) : TrialsProviderInterface {

    @Throws(SQLException::class)
    override fun getTrials(filters: TrialsFilters, searchText: String): List<Trial> =
        queryProvider.getQuery(
            filters.cropId,
            filters.customerId,
            filters.partnerId,
            searchText
        )
            .let {
                // The DAO's rawRowMapper turns each returned row into a Trial, and results
                // collects the rows into a list. Query failures propagate as SQLException.
                dao.queryRaw(it, dao.rawRowMapper)
            }
            .results
}
