package app.data2

import app.chart.DataState
import app.trial4.VisitListItem
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.LocalDate

/**
 * The visit list's rows and counts: the scheduled and actual visits of trials, the sites still open
 * for a scheduled visit, and the "taken/total" label of a row. app.trial4.ScheduledVisitCounts
 * implements it.
 */
interface ScheduledVisitDataProvider {
    /** The sites of the trial that have fewer visits of the scheduled visit on [date] than its maximum. */
    suspend fun findUnderfilledSites(trialId: Int, scheduledVisitId: Int, date: LocalDate?): List<SiteRepresentation>

    /** One row per actual visit and per scheduled visit and date of the listed trials. */
    suspend fun loadScheduledVisits(trialIds: List<Int>): List<VisitListItem>

    /** The taken and total counts as one label, e.g. "3/5". */
    fun countsOf(
        takenFlow: StateFlow<DataState<Int>>,
        totalFlow: StateFlow<DataState<Int>>
    ): StateFlow<DataState<String?>>
}
