package app.trial3

import app.models.MeasurementType2

/**
 * Row of BrameTorQueries.getMeasurementMetasForTrialWithoutScheduledVisit: a measurement meta of a
 * trial that has no scheduled visits.
 */
public data class TrialBrameTor(
  public val id: Int,
  public val name: String,
  public val unitId: Int?,
  public val type: MeasurementType2,
  public val datasetId: Int,
  public val unitCategory: String?,
)
