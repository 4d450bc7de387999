/*
 * Holds a String dimension id and three non-null Int values.
 */
package app.trial3

public data class GetDisabledPlotsInScheduledVisitAndDatasetForTrial(
  public val dimensionId: String,
  public val brameTorId: Int,
  public val datasetId: Int,
  public val internalOrder: Int,
)
