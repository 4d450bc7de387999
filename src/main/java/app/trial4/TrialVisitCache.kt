package app.trial4

import Pg.e_2
import Pg.j_2
import Pg.k_2
import analytics.tracking.AnalyticEvent
import analytics.tracking.Logger
import app.data2.VisitSummarySource
import app.inappmessaging.storage.ExperimentDao
import app.inappmessaging.storage.ImpressionDao
import app.models.ScheduledVisitModel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Loads all lookup maps for trialIds once, on first use, and keeps them for the life of the
 * instance.
 */
class TrialVisitCache(
    private val scheduledVisitStore: ImpressionDao,
    private val trialStore: ExperimentDao,
    private val trialIds: List<Int>,
    private val logger: Logger,
) : VisitSummarySource {

    private var scheduledVisitsById: Map<Int, j_2>? = null
    private var trialMetadataById: Map<Int, j_2>? = null
    private var visitSummaries: Map<ScheduledVisitKey, j_2>? = null
    private var visitCounts: Map<ScheduledVisitKey, j_2>? = null

    private val mutex = Mutex()


    override suspend fun getVisitSummary(visit: ScheduledVisitModel, siteId: String?) : j_2? {
        refreshCaches()

        // A visit with neither daysAfterPlanting nor daysOffset never gets a summary.
        if(visit.daysAfterPlanting == null && visit.daysOffset == null) {
            return null
        }

        // Site-specific entries win, and counts take precedence over summaries.
        if(siteId != null) {
            val visitSummaryFromCounts = visitCounts?.get(ScheduledVisitKey(visit.id, siteId))

            if(visitSummaryFromCounts != null) {
                return visitSummaryFromCounts
            }

            val visitSummaryFromVisits = visitSummaries?.get(ScheduledVisitKey(visit.id, siteId))

            if(visitSummaryFromVisits != null) {
                return visitSummaryFromVisits
            }
        }

        // A per-visit entry is preferred; the trial-level entry is the fallback.
        val scheduleInfo = scheduledVisitsById?.get(visit.id) ?: trialMetadataById?.get(visit.trialId)

        // A schedule whose k() is 1 yields no summary.
        if(scheduleInfo != null && scheduleInfo.k() == 1) return null

        if(scheduleInfo != null) {
            return k_2.c(
                scheduleInfo,
                visit.daysAfterPlanting ?: 0,
                e_2.Companion.a()
            )
        }

        return null
    }

    private suspend fun refreshCaches() {
        if(scheduledVisitsById != null) return

        mutex.withLock {
            // Re-checked under the lock so concurrent first callers load only once.
            if(scheduledVisitsById == null) {
                logger.log(AnalyticEvent.fromTrialIds(trialIds)) {
                    loadCaches()
                }
            }
        }
    }

    private fun loadCaches() {
        scheduledVisitsById = fetchScheduledVisitsById()
        trialMetadataById = fetchTrialMetadata()
        visitSummaries = fetchVisitSummaries()
        visitCounts = fetchVisitCounts()
    }


    private fun fetchVisitSummaries() = scheduledVisitStore.queryMapByCodes(trialIds)
    private fun fetchVisitCounts() = scheduledVisitStore.queryMapByIds(trialIds)

    private fun fetchScheduledVisitsById() = scheduledVisitStore.queryCountsByKeys(trialIds)
    private fun fetchTrialMetadata() = trialStore.queryExperimentMap(trialIds)
}
