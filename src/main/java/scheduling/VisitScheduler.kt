/*
 * Looks up trial sites and scheduled visits for trial ids by delegating to the two stores.
 */
package scheduling

import model.ScheduledVisit
import model.TrialSite
import store.ScheduledVisitStore
import store.SiteStore

class VisitScheduler(
    private val scheduledVisitStore: ScheduledVisitStore,
    private val siteStore: SiteStore,
) : PermissionHandler {
    override fun groupSitesById(trialIds: List<Int>): Map<Int, List<TrialSite>> =
        siteStore.listEventsByIds(trialIds).groupBy { it.trialId }

    override fun getSitesForId(id: Int): List<TrialSite> =
        siteStore.listEventsByIds(listOf(id))

    override fun getScheduledVisits(
        trialIds: List<Int>,
    ): List<ScheduledVisit> =
        scheduledVisitStore.listByKeys(trialIds)
}
