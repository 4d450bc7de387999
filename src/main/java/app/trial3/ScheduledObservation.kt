package app.trial3

/**
 * Row of ScheduledVisitObservationQueries.scheduledObservationsForTrial: the dataset and internal
 * order of an observed measurement meta, with the scheduled visit it belongs to.
 */
public data class ScheduledObservation(
  public val datasetId: Int,
  public val internalOrder: Int,
  public val scheduledVisitId: Int,
)
