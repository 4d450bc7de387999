package com.belvania.fieldtrials.siteselection

import com.google.common.collect.SetMultimap
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit

/**
 * Visit and site lookups scoped by trial ID. In the multimap form, a trial with no matching sites
 * has no entries, and one site may be listed under several trial IDs.
 */
interface TrialPermissionHandlerInterface {
    /**
     * Gets scheduled visits from the DB in the order that they are to be displayed
     * according to the trial's workflow.
     *
     * @param trialIds: trial IDs
     */
    fun getScheduledVisits(
        trialIds: List<String>
    ): List<ScheduledVisit>

    /**
     * Retrieves appropriate sites for the given trials. Appropriate sites are determined by
     * plot-level dimensions, limiting the set to sites with the same values in those dimensions.
     * For instance, if a plot-level dimension is "plot number", sites associated with plots
     * with a particular plot number will be identified using that dimension.
     *
     * @return The appropriate sites, keyed by trial ID.
     */
    fun getSites(trialIds: List<String>): SetMultimap<String, SiteRepresentation>

    /**
     * Retrieves appropriate sites for the current trial. Appropriate sites are determined by
     * plot-level dimensions, limiting the set to sites with the same values in those dimensions.
     * For instance, if a plot-level dimension is "plot number", sites associated with plots
     * with a particular plot number will be identified using that dimension.
     *
     * @return A list of appropriate sites, ordered by name and ID.
     */
    fun getOrderedSites(trialId: String): List<SiteRepresentation>

}
