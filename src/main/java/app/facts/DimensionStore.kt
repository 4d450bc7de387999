/*
 * Stores sites through SiteQueries and returns them in one of two forms. One is SiteModel, built
 * with toDimension. The other is SiteRepresentation, which also carries site, partner and customer
 * names for the given trials. Rows are removed by clear, or by acceptAll with the trial ids to
 * keep.
 */
package app.facts

import app.data2.SiteRepresentation
import app.inappmessaging.storage.EventDao
import app.models.SiteModel
import app.trial3.SiteQueries
import app.trial4.IdValuePair

class DimensionStore(private val queries: SiteQueries) : EventDao {

    /**
     * Every element must be an Int, and all of them are cast before the query runs.
     */
    override fun listEventsByIds(trialIds: List<*>): List<SiteRepresentation> =
        queries.queryTrialSites(trialIds.map { it as Int })
            .executeAsList()
            .map {
                SiteRepresentation(
                    it.siteId,
                    it.trialId,
                    it.siteName,
                    (it.latitude),
                    (it.longitude),
                    it.partnerId,
                    it.partnerName,
                    it.customerId,
                    it.customerName,
                )
            }


    override fun listEventsByKeys(dimensionIds: List<*>): List<SiteModel> =
        queries.queryByDimensionIds(dimensionIds.map { it as String }).executeAsList().map { site -> site.toDimension() }

    override fun addAll(values: Collection<*>) {

        // All elements are cast to SiteModel before the first upsert, so an element of another
        // type throws ClassCastException before anything is written.
        for (site in values.map { it as SiteModel }) {
            (queries.upsertSite(
                site.latitude,
                site.longitude,
                site.partnerId,
                site.customerId,
                site.countryId,
                site.sourceSiteId,
                site.id
            ))
        }

    }

    override fun getAll(): List<SiteModel> =
        queries.selectAll().executeAsList().map { site -> site.toDimension() }

    override fun clear() {
        queries.deleteAllSites()
    }

    /**
     * Each site name fills both the id and the value of its pair.
     */
    override fun listPending(): List<IdValuePair> =
        queries.getOrderedSiteNames().executeAsList().map { IdValuePair(it, it) }

    override fun acceptAll(results: Collection<*>) {
        val trialIdsToKeep = results.map { it as Int }
        // An empty set makes one call; otherwise the ids go in chunks of at most 500.
        if (trialIdsToKeep.isEmpty()) {
            queries.deleteSitesNotInTrials(trialIdsToKeep)
        } else {
            trialIdsToKeep.chunked(500).forEach { chunk ->
                queries.deleteSitesNotInTrials(chunk)
            }
        }
    }

    override fun hasEvent(id: Int): Boolean = queries.isSiteCreationAllowed(id).executeAsOne()

}
