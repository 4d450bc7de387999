/*
 * Turns a domain visit item into the display item by running each of the item's helper
 * computations once, with the same counters and filters shared among them.
 */
package app.visitlist

import app.core.today
import app.data2.ScheduledVisitDataProvider
import app.api.requests.ApiRequests
import app.api.requests.BooleanApiRequests
import app.models.VisitModel
import app.plot.filter.TrialFilterModel
import kotlinx.datetime.LocalDate

object VisitListItems {
  /**
   * Start and end visits may be null, and then null dates reach the position helper and the banner
   * helper. The banner helper receives today's date together with the end visit's date.
   */
  fun app.trial4.VisitListItem.createVisitListItem(
    filters: TrialFilterModel,
    startVisit: app.trial4.VisitListItem?,
    endVisit: app.trial4.VisitListItem?,
    takenMeasurementsCounter: ApiRequests,
    totalMeasurementsCounter: BooleanApiRequests,
    scheduledVisitDataProvider: ScheduledVisitDataProvider,
    mainVisitIdGetter: (VisitModel) -> String,
  ) = VisitListItem(
    data = this,
    isHighlighted = this.matchesFilters(filters, takenMeasurementsCounter, totalMeasurementsCounter),
    dateViewType = this.getTrialPosition(startVisit?.date, endVisit?.date),
    dateBanner = this.computeEpochMillis(LocalDate.today, endVisit?.date),
    measurementCount =
      this.getCompletionCounts(takenMeasurementsCounter, totalMeasurementsCounter, scheduledVisitDataProvider),
    countState =
      this.getVisitStatus(takenMeasurementsCounter, totalMeasurementsCounter),
    visitOptions =
      this.buildActions(filters, mainVisitIdGetter),
  )
}
