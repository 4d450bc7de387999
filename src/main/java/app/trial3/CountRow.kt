package app.trial3

/**
 * Row of ScheduledVisitObservationQueries.brameTorDatasetsForScheduledVisits: the scheduled visit,
 * one of its measurement metas (BrameTor.id) and that meta's dataset.
 */
public data class CountRow(
  public val scheduledVisitId: Int,
  public val id: Int,
  public val datasetId: Int,
)
