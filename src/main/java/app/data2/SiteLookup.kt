package app.data2

import app.models.ScheduledVisitModel

/**
 * Sites and scheduled visits of the listed trials, as the trial list reads them for its
 * measurement counters.
 */
interface SiteLookup {
    /** The sites of each trial, keyed by trial id; a trial without sites may have no key. */
    fun siteDetails(listTrialIds: List<Int>): Map<Int, Collection<SiteRepresentation>>

    /** The scheduled visits of all listed trials. */
    fun scheduledVisits(trialIds: List<Int>): List<ScheduledVisitModel>

    /** Whether the user may add a site to the trial (Site.sq isSiteCreationAllowedForTrial). */
    fun isSiteCreationAllowed(trialId: Int): Boolean
}
