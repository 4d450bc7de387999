/*
 * Declares the contract for loading a trial's overview visits from its datasets, filters,
 * requested site ids and an optional single visit id, returning them keyed by site id.
 */
package com.belvania.fieldtrials.overview.data

import com.google.common.collect.ArrayListMultimap
import com.belvania.fieldtrials.backend.db.models.Dataset
import com.belvania.fieldtrials.backend.db.models.Trial
import com.belvania.fieldtrials.overview.filters.model.PersistentFilters
import com.belvania.fieldtrials.trials.ScheduledVisitDate
import java.sql.SQLException

/**
 * Fetches the overview visits of a trial, grouped by site id.
 */
interface OverviewVisitDataProviderInterface {
    /**
     * The site id key may be null, and database failures surface as SQLException.
     */
    @Throws(SQLException::class)
    fun fetch(
        trial: Trial,
        trialDatasets: List<Dataset>,
        filters: PersistentFilters,
        siteIds: Set<String>,
        visitId: String?,
        scheduledVisitDate: ScheduledVisitDate
    ): ArrayListMultimap<String?, OverviewVisit>
}
