package app.trial3

import app.models.MeasurementType2

/**
 * Row of BrameTorQueries.getMeasurementMetasForTrialWithScheduledVisit: a scheduled visit with one
 * measurement meta it observes.
 */
public data class ScheduledVisitMeasurement(
  public val scheduledVisitId: Int,
  public val scheduledVisitName: String,
  public val brameTorId: Int,
  public val brameTorName: String,
  public val unitId: Int?,
  public val type: MeasurementType2,
  public val datasetId: Int,
  public val unitCategory: String?,
)
