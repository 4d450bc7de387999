/*
 * Works out a date for a scheduled visit from four maps, each loaded from the stores for the fixed
 * `trialIds`. The first call loads all four maps under a mutex, and later calls only read them.
 * The lookup checks the site-keyed count map first, then the site-keyed summary map, and finally a
 * base date found by visit id or else by trial id, shifted by `daysAfterPlanting`.
 */
package app.trial4

import analytics.tracking.AnalyticEvent
import analytics.tracking.Logger
import app.data2.VisitSummarySource
import app.inappmessaging.storage.ExperimentDao
import app.inappmessaging.storage.ImpressionDao
import app.models.ScheduledVisitModel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

@Suppress("UNCHECKED_CAST") // the stores are Java interfaces with raw maps
class TrialVisitCache(
    private val scheduledVisitStore: ImpressionDao,
    private val trialStore: ExperimentDao,
    private val trialIds: List<Int>,
    private val logger: Logger,
) : VisitSummarySource {

    /**
     * Stays null until the first load, and `refreshCaches` treats null here as meaning "not loaded
     * yet".
     */
    private var scheduledVisitsById: Map<Int, LocalDate?>? = null
    private var trialMetadataById: Map<Int, LocalDate?>? = null
    private var visitSummaries: Map<ScheduledVisitKey, LocalDate?>? = null
    private var visitCounts: Map<ScheduledVisitKey, LocalDate?>? = null

    private val mutex = Mutex()


    override suspend fun getVisitSummary(visit: ScheduledVisitModel, siteId: String?) : LocalDate? {
        refreshCaches()

        // Returns null when both offset fields are null, before any map is read, even if a
        // site-keyed date exists.
        if(visit.daysAfterPlanting == null && visit.daysOffset == null) {
            return null
        }

        // The site maps are keyed by visit id and site, so they are only read when a `siteId` is
        // given. When both maps hold an entry, the count map wins.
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

        // The base date comes from the visit id first and from the trial id second. A null entry
        // in the visit map also falls through to the trial map.
        val scheduleInfo = scheduledVisitsById?.get(visit.id) ?: trialMetadataById?.get(visit.trialId)

        // A schedule dated in year 1 (the placeholder date) yields no summary.
        if(scheduleInfo != null && scheduleInfo.year == 1) return null

        // Only `daysAfterPlanting` is added, and `daysOffset` is ignored. With a base date and
        // `daysAfterPlanting` of 10, the result is ten days later. With null it counts as 0, so
        // the base date comes back unchanged.
        if(scheduleInfo != null) {
            return scheduleInfo.plus(
                visit.daysAfterPlanting ?: 0,
                DateTimeUnit.DAY
            )
        }

        return null
    }

    private suspend fun refreshCaches() {
        // This unlocked check lets every call after the load return without waiting on the mutex.
        if(scheduledVisitsById != null) return

        mutex.withLock {
            // Checked again inside the lock, so a coroutine that waited while another one loaded
            // does not load again.
            if(scheduledVisitsById == null) {
                logger.trackBlock(AnalyticEvent.scheduledDateProviderInit(trialIds)) {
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


    /**
     * These casts are unchecked, which is why the class suppresses `UNCHECKED_CAST`.
     */
    private fun fetchVisitSummaries() = scheduledVisitStore.queryMapByCodes(trialIds) as Map<ScheduledVisitKey, LocalDate?>
    private fun fetchVisitCounts() = scheduledVisitStore.queryMapByIds(trialIds) as Map<ScheduledVisitKey, LocalDate?>

    private fun fetchScheduledVisitsById() = scheduledVisitStore.queryCountsByKeys(trialIds) as Map<Int, LocalDate?>
    private fun fetchTrialMetadata() = trialStore.queryExperimentMap(trialIds) as Map<Int, LocalDate?>
}
