/*
 * Contract for fetching trials that match the given filters and search text.
 */
package com.belvania.fieldtrials.triallist

import com.belvania.fieldtrials.backend.db.models.Trial

interface TrialsProviderInterface {
    fun getTrials(filters: TrialsFilters, searchText: String) : List<Trial>
}
