package app.data2

import app.inappmessaging.storage.EventDao
import app.inappmessaging.storage.ImpressionDao
import app.models.ScheduledVisitModel

/**
 * [SiteLookup] over the shared store: the sites of the trials (siteStore), their scheduled visits
 * the user may see (scheduledVisitStore) and the trial's site-creation permission.
 */
class StoreSiteLookup(
    private val siteStore: EventDao,
    private val scheduledVisitStore: ImpressionDao,
) : SiteLookup {
    override fun siteDetails(listTrialIds: List<Int>): Map<Int, Collection<SiteRepresentation>> =
        siteStore.listEventsByIds(listTrialIds)
            .filterIsInstance<SiteRepresentation>()
            .groupBy { it.trialId }

    override fun scheduledVisits(trialIds: List<Int>): List<ScheduledVisitModel> =
        scheduledVisitStore.listByKeys(trialIds).filterIsInstance<ScheduledVisitModel>()

    override fun isSiteCreationAllowed(trialId: Int): Boolean = siteStore.hasEvent(trialId)
}
