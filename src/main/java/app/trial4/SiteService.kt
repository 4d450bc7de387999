/*
 * Answers site and permission queries by delegating to an event store, a scheduled-visit store and
 * a permission handler. getSites joins the handler's sites with the ids the scheduled-visit store
 * reports, and hasSites is built on that join.
 */
package app.trial4

import scheduling.PermissionHandler
import app.data2.SiteLookup
import app.inappmessaging.storage.EventDao
import app.inappmessaging.storage.ImpressionDao
import app.models.ScheduledVisitModel

internal class SiteService(
    private val siteStore: EventDao,
    private val scheduledVisitStore: ImpressionDao,
    private val permissionHandler: PermissionHandler,
) : SiteLookup {

    override fun isSiteActive(id: Int): Boolean = siteStore.hasEvent(id)

    override fun getPermissionsByTrial(trialIds: List<Int>) =
        permissionHandler.permissionsByTrial(trialIds)

    /**
     * Runs the full getSites join for a single trial.
     */
    override fun hasSites(id: Int): Boolean = getSites(listOf(id)).isNotEmpty()

    override fun getPermissionsFor(id: Int) =
        permissionHandler.permissionsFor(id)

    override fun getSites(trialIds: List<Int>): List<ScheduledVisitModel> {
        val scheduledVisits =
            permissionHandler.sitesFor(trialIds).associateBy { it.id }

        val availableVisits = scheduledVisitStore.listByTags(scheduledVisits.keys.toList())

        // Keeps only sites whose id the store returned.
        return scheduledVisits.filterKeys { it in availableVisits }.values.toList()
    }

}
