package app.data2

import app.models.ScheduledVisitModel
import kotlinx.datetime.LocalDate

/**
 * The date a scheduled visit falls on at a site (or for the whole trial without a site); null when
 * the visit has no date. app.trial4.TrialVisitCache implements it.
 */
interface VisitSummarySource {
    suspend fun getVisitSummary(visit: ScheduledVisitModel, siteId: String?): LocalDate?
}
