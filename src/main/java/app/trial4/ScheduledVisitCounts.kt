/*
 * Builds visit list items for a set of trials by joining schedules, recorded visits, sites and
 * trials loaded from the stores, and answers queries over those items. computeScheduledVisits does
 * the shared work. loadScheduledVisits returns its result directly. findUnderfilledSites picks one
 * scheduled group from that result and filters its sites by recorded visit count. countsOf is
 * separate: it merges two count flows into a display string held in a StateFlow that runs in the
 * class's own scope.
 */
package app.trial4

import analytics.tracking.AnalyticEvent
import analytics.tracking.Logger
import app.chart.DataState
import app.core.sameDay
import app.data2.ScheduledVisitDataProvider
import app.data2.SiteRepresentation
import app.inappmessaging.storage.EventDao
import app.inappmessaging.storage.ExperimentDao
import app.inappmessaging.storage.ImpressionDao
import app.inappmessaging.storage.StoreDao
import app.models.ScheduledVisitModel
import app.models.VisitModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate
import trial.scheduling.ScheduledVisitSyncFactory

/**
 * The store results are cast to typed lists without checks, so an element of the wrong type fails
 * only later, where it is used.
 */
@Suppress("UNCHECKED_CAST") // the stores are Java interfaces with raw lists
internal class ScheduledVisitCounts(
    private val scheduledDateProviderFactory: ScheduledVisitSyncFactory,
    private val scheduledVisitStore: ImpressionDao,
    private val visitStore: StoreDao,
    private val siteStore: EventDao,
    private val trialStore: ExperimentDao,
    private val logger: Logger,
    dispatcher: CoroutineDispatcher
) : ScheduledVisitDataProvider {
    override suspend fun findUnderfilledSites(
        trialId: Int,
        scheduledVisitId: Int,
        date: LocalDate?
    ): List<SiteRepresentation> {
        return withContext(Dispatchers.IO) {
            val schedules = logger.trackSuspend(AnalyticEvent.scheduledVisitDataProviderSetup()) {
                computeScheduledVisits(
                    listOf(trialId)
                )
            }

            // Only scheduled items (isScheduledVisit true, made by the second loop of
            // computeScheduledVisits) can match, and sameDay compares their date with the
            // requested one. If no item matches, the result is an empty list.
            val match = schedules.firstOrNull {
                it.isScheduledVisit &&
                        it.scheduledVisit.id == scheduledVisitId &&
                        sameDay(it.date, date)
            } ?: return@withContext emptyList<SiteRepresentation>()

            // Visits with a null siteId are grouped under their own null key.
            var visitsBySites = mutableMapOf<String?, MutableList<VisitModel>>()
            for(visit in match.actualVisits) {
                visitsBySites.getOrPut(visit.siteId) { mutableListOf() }
                    .add(visit)
            }

            // Keep only the sites that have not yet reached the scheduled visit's maximum
            val result = mutableListOf<SiteRepresentation>()
            for (site in match.sites) {
                // For example, with maxVisitsCount 3, a site with 3 visits is dropped and a site
                // with 2 is kept. A null maximum keeps every site.
                val visitsWithSite = visitsBySites[site.id]?.size ?: 0
                val maxVisits = match.scheduledVisit.maxVisitsCount
                if(maxVisits != null && visitsWithSite >= maxVisits) continue
                result += site
            }

            result
        }
    }

    override suspend fun loadScheduledVisits(
        trialIds: List<Int>
    ): List<VisitListItem> { return withContext(Dispatchers.IO) { logger.trackSuspend(AnalyticEvent.scheduledVisitDataProviderSetup()) { computeScheduledVisits(trialIds) } } }

    override fun countsOf(
        takenFlow: StateFlow<DataState<Int>>,
        totalFlow: StateFlow<DataState<Int>>
    ): StateFlow<DataState<String?>> {
        return takenFlow.combine(
            totalFlow
        ) { taken: DataState<Int>, total: DataState<Int> ->
            if (taken is DataState.DataStateSuccess && total is DataState.DataStateSuccess) {
                val takenValue = taken.data
                val totalValue = total.data
                // 0 of 5 and 5 of 5 both show "5", while 2 of 5 shows "2/5".
                val aboutVisits: String = if (takenValue == 0 || takenValue == totalValue) {
                    totalValue.toString()
                } else {
                    "$takenValue/$totalValue"
                }
                DataState.DataStateSuccess( aboutVisits)
            } else if ((taken is DataState.DataStateError) || (total is DataState.DataStateError)) {
                DataState.DataStateError(
                    Exception("failed to load counts")
                )
            } else {
                DataState.DataStateLoading
            }
        }.catch {
            // An exception in the upstream flows becomes an error state, so the StateFlow does not
            // fail.
            emit(DataState.DataStateError(Exception(it.message)))
        }.stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = DataState.DataStateLoading
        )
    }

    /**
     * Each countsOf flow starts eagerly in this scope. The SupervisorJob keeps one failing child
     * from cancelling the others.
     */
    private val scope: CoroutineScope =
        CoroutineScope(dispatcher.plus(SupervisorJob()))

    private suspend fun computeScheduledVisits(trialIds: List<Int>): List<VisitListItem> {
        return withContext(Dispatchers.IO) {
            val scheduledVisits = mutableListOf<VisitListItem>()
            val dateProvider = scheduledDateProviderFactory.create(trialIds)
            val schedules = scheduledVisitStore.listByNames(trialIds) as List<ScheduledVisitModel>
            val actualVisits = visitStore.listByKeysSorted(trialIds) as List<VisitModel>
            val sites = siteStore.listEventsByIds(trialIds) as List<SiteRepresentation>
            val trials = trialStore.listExperimentsByKeys(trialIds) as List<IdAndName>
            // First pass makes one unscheduled item (flag false) for each recorded visit, with
            // that visit's date and site. A visit is skipped if its site or schedule was not
            // loaded. A missing trial makes first throw.
            visitSlx@ for (visit in actualVisits) {
                val site =
                    sites.firstOrNull{ site -> site.id == visit.siteId } ?: continue@visitSlx
                val schedule = schedules.firstOrNull { it.id == visit.scheduledVisitId } ?: continue@visitSlx
                val trial: IdAndName = trials.first { it.id == schedule.trialId }
                scheduledVisits.add(
                    VisitListItem(
                        false,
                        schedule,
                        listOf(visit),
                        visit.date,
                        trial,
                        listOf(site)
                    )
                )
            }
            // Second pass groups each schedule's trial sites by the summary that getVisitSummary
            // returns, and that summary becomes the item's date. For example, two sites with equal
            // summaries share one item.
            for (schedule in schedules) {
                val sitesForSchedule =
                    sites.filter {  it.trialId == schedule.trialId }.map { site ->
                    Pair(
                        dateProvider.getVisitSummary(
                            schedule,
                            site.id
                        ),
                        site
                    )
                }.groupBy({ p -> p.first }, { p -> p.second })
                for ((key, value) in sitesForSchedule) {
                    // Every recorded visit of the schedule is attached to each group, whatever its
                    // site. findUnderfilledSites then counts them per site.
                    val visitForSchedule =
                        actualVisits.filter { it.scheduledVisitId == schedule.id }
                    val trial = trials.first { it.id == schedule.trialId }
                    scheduledVisits.add(
                        VisitListItem(
                            true,
                            schedule,
                            visitForSchedule,
                            key,
                            trial,
                            value
                        )
                    )
                }
            }
            return@withContext scheduledVisits
        }
    }
}
