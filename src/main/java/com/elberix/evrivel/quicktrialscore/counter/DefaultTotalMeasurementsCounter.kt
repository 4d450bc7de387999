/*
 * Computes expected measurement totals for trials by combining counts fetched once from a
 * TrialManager. On first use, the lazy data property runs six trialManager queries concurrently
 * inside runBlocking. It folds the visit rows into per-site and site-independent visit totals,
 * logs an initialization event, and caches the result for the life of the instance. Every public
 * count overload reduces to countSite, which works per dataset of a trial/visit key. It multiplies
 * plot combinations, observation count and visit count, subtracts disabled plots, and scales by
 * non-plot combinations.
 */
package com.elberix.evrivel.quicktrialscore.counter

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticEvent
import com.elberix.evrivel.quicktrialscore.analytics.TaskLoggingAnalyticService
import com.elberix.evrivel.quicktrialscore.models.DatasetId
import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitId
import com.elberix.evrivel.quicktrialscore.models.SiteId
import com.elberix.evrivel.quicktrialscore.models.TrialId
import com.elberix.evrivel.quicktrialscore.trial.Multimap
import com.elberix.evrivel.quicktrialscore.trial.TrialManager
import kotlin.math.max
import kotlin.time.TimeSource
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

class DefaultTotalMeasurementsCounter(
    internal val trialManager: TrialManager,
    trialIds: List<String>,
    analytic: TaskLoggingAnalyticService
) : TotalMeasurementsCounter {

    /**
     * Cached aggregate of the query results, where a null String in a key pair means "no site" or
     * "no scheduled visit".
     */
    internal data class Data(
        val plotDatasetIds: Set<String>,
        val siteDatasetIds: Set<String>,
        val plotCounts: Map<Pair<TrialId, String?>, Int>,
        val nonPlotCombinationsCount: Map<String, Int>,
        val observationCounts: Multimap<Pair<TrialId, String?>, Pair<DatasetId, Int>>,
        val visitCounts: Map<Pair<ScheduledVisitId, String?>, Int>,
        val minVisitCounts: Map<String, Int>,
    )

    /**
     * Blocks the first calling thread until every query finishes. Kotlin's default lazy is
     * synchronized, so concurrent first callers wait. If a query throws, nothing is cached and the
     * next access tries again.
     */
    private val data: Data by lazy {
        val start = TimeSource.Monotonic.markNow()
        val data = runBlocking {
            // All six queries are started before any await, so they can overlap instead of running
            // one after another.
            val plotDatasetIdsDeferred = async { trialManager.getPlotDatasetIds(trialIds) }
            val siteDatasetIdsDeferred = async { trialManager.getSiteDatasetIds(trialIds) }
            val plotCountsDeferred = async { trialManager.getPlotCounts(trialIds) }
            val nonPlotCombinationsCountDeferred = async { trialManager.getNonPlotCombinationCounts(trialIds) }
            val observationCountsDeferred = async { trialManager.getObservationCount(trialIds) }
            val visitsDeferred = async { trialManager.getVisitsCount(trialIds) }

            val plotDatasetIds = plotDatasetIdsDeferred.await()
            val siteDatasetIds = siteDatasetIdsDeferred.await()
            val plotCounts = plotCountsDeferred.await()
            val nonPlotCombinationsCount = nonPlotCombinationsCountDeferred.await()
            val observationCounts = observationCountsDeferred.await()
            val visits = visitsDeferred.await()

            val minVisitCounts = mutableMapOf<ScheduledVisitId, Int>()
            val visitCounts = mutableMapOf<Pair<ScheduledVisitId, String?>, Int>()
            for (visit in visits) {
                // If several rows share a scheduled visit, the last row's minimum wins.
                minVisitCounts[visit.scheduledVisitId] = visit.minVisitCount
                val key = visit.scheduledVisitId to visit.siteId
                // Rows with the same visit and site are summed. For example, site A rows of 2 and
                // site B rows of 3 give (v,A)=2, (v,B)=3 and (v,null)=5, plus any rows that
                // already had a null site.
                visitCounts[key] = visit.visitCount + (visitCounts[key] ?: 0)
                // Site visits also add to the visit's site-independent total
                if (visit.siteId != null) {
                    val noSiteKey = visit.scheduledVisitId to null
                    visitCounts[noSiteKey] = visit.visitCount + (visitCounts[noSiteKey] ?: 0)
                }
            }

            Data(plotDatasetIds, siteDatasetIds, plotCounts, nonPlotCombinationsCount, observationCounts, visitCounts, minVisitCounts)
        }
        /**
         * Logged only after a successful load; elapsed time is in whole seconds, so a sub-second
         * load reports 0.
         */
        analytic.log(AnalyticEvent.getTotalCounterInitialize(trialIds, start.elapsedNow().inWholeSeconds))
        data
    }

    override fun hasSites(trialId: TrialId, scheduledVisitId: ScheduledVisitId): Boolean {
        // False when no observations exist for the trial/visit key; true when any recorded dataset
        // is a site dataset.
        return data.observationCounts.get(trialId to scheduledVisitId)?.any { it.first in data.siteDatasetIds } ?: false
    }

    override fun count(
        trialId: TrialId,
        scheduledVisitId: ScheduledVisitId,
        siteIds: List<SiteId>,
        singleVisit: Boolean
    ): Int {
        var measurementCount = 0
        // A site listed twice is counted twice; singleVisit forces a visit count of 1 for every
        // dataset.
        for (siteId in siteIds) {
            measurementCount += countSite(trialId, scheduledVisitId, siteId, null, singleVisit)
        }
        // Measurements not bound to any site
        measurementCount += countSite(trialId, scheduledVisitId, null, null, singleVisit)
        return measurementCount
    }

    override fun count(
        trialId: TrialId,
        scheduledVisitIds: List<ScheduledVisitId>,
        siteIds: List<SiteId>
    ): Int {
        var measurementCount = 0
        for (scheduledVisitId in scheduledVisitIds) {
            // Each visit is counted with recorded visit counts, never with singleVisit.
            measurementCount += count(trialId, scheduledVisitId, siteIds, false)
        }
        return measurementCount
    }

    override fun count(
        trialId: TrialId,
        datasetId: DatasetId
    ): Int {
        // Visits come from every observation key and sites from every plot key, whatever their
        // trial. Pairs that don't belong to trialId add nothing because their lookups miss.
        val scheduledVisitIds = mutableSetOf<ScheduledVisitId?>()
        for (key in data.observationCounts.keys()) {
            scheduledVisitIds.add(key.second)
        }
        val siteIds = mutableSetOf<SiteId?>()
        for ((key, _) in data.plotCounts) {
            siteIds.add(key.second)
        }
        siteIds.add(null)
        var measurementCount = 0
        for (scheduledVisitId in scheduledVisitIds) {
            for (siteId in siteIds) {
                measurementCount += countSite(trialId, scheduledVisitId, siteId, datasetId, false)
            }
        }
        return measurementCount
    }

    private fun countSite(
        trialId: TrialId,
        scheduledVisitId: ScheduledVisitId?,
        siteId: SiteId?,
        datasetId: DatasetId?,
        singleVisit: Boolean
    ): Int {
        var measurementCount = 0
        val plotCount = data.plotCounts[trialId to siteId] ?: 0
        for ((targetDatasetId, observationCount) in data.observationCounts[trialId to scheduledVisitId].orEmpty()) {
            if (datasetId != null && datasetId != targetDatasetId) continue
            // Site datasets are counted only under a concrete site and other datasets only under
            // the null site, so no dataset is counted twice for one visit.
            if (siteId == null && targetDatasetId in data.siteDatasetIds) continue
            if (siteId != null && targetDatasetId !in data.siteDatasetIds) continue

            val visitCount = if (singleVisit) {
                1
            } else {
                // The larger of the minimum and the recorded count is used. For example, minimum 2
                // and recorded 5 give 5; with no record the minimum applies, and with neither the
                // result is 1.
                val minVisitCount = data.minVisitCounts[scheduledVisitId] ?: 1
                val visitCountTable = data.visitCounts[scheduledVisitId to siteId] ?: 0
                max(minVisitCount, visitCountTable)
            }

            // Only plot datasets at a site with plots multiply by the plot count; everything else
            // counts as one combination.
            val combinations = if (targetDatasetId in data.plotDatasetIds && plotCount > 0) {
                plotCount
            } else {
                1
            }

            val nonPlotCombinations = data.nonPlotCombinationsCount[targetDatasetId] ?: 1
            // Queried on each call, per dataset, and only when both a visit and a site are known.
            val removedMeasurements = if (scheduledVisitId != null && siteId != null) {
                trialManager.getDisabledPlotsCount(trialId, targetDatasetId, scheduledVisitId, siteId)
            } else {
                0
            }.let {
                if (targetDatasetId in data.plotDatasetIds) {
                    it
                } else {
                    it / combinations
                }
            }

            // Example: plotCount 4, observationCount 2, visitCount 3, 5 removed and 2 non-plot
            // combinations give (24 − 5) × 2 = 38.
            measurementCount += (combinations * observationCount * visitCount - removedMeasurements) * nonPlotCombinations
        }
        return measurementCount
    }
}
