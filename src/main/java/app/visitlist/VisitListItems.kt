package app.visitlist

import Pg.j_2
import app.core.today
import app.data2.ScheduledVisitDataProvider
import app.measurements.TakenMeasurementsCounter
import app.measurements.TotalMeasurementsCounter
import app.plot.filter.TrialFilterModel

object VisitListItems {
  /**
   * Builds the display item for this visit. The start and end visits may be null; their dates set
   * the trial position, and the end date with today sets the day banner.
   */
  fun app.trial4.VisitListItem.createVisitListItem(
    filters: TrialFilterModel,
    startVisit: app.trial4.VisitListItem?,
    endVisit: app.trial4.VisitListItem?,
    takenMeasurementsCounter: TakenMeasurementsCounter,
    totalMeasurementsCounter: TotalMeasurementsCounter,
    scheduledVisitDataProvider: ScheduledVisitDataProvider,
    mainVisitIdGetter: (String) -> String,
  ) = VisitListItem(
    data = this,
    isHighlighted = this.matchesFilters(filters, takenMeasurementsCounter, totalMeasurementsCounter),
    dateViewType = this.getTrialPosition(startVisit?.date, endVisit?.date),
    dateBanner = this.daysUntil(j_2.today(), endVisit?.date),
    measurementCount =
      this.getCompletionCounts(takenMeasurementsCounter, totalMeasurementsCounter, scheduledVisitDataProvider),
    countState =
      this.getVisitStatus(takenMeasurementsCounter, totalMeasurementsCounter),
    visitOptions =
      this.buildActions(filters, mainVisitIdGetter),
  )
}
