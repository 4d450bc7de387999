package app.trial3

/**
 * Row of DatasetQueries.datasetTrialIds: a dataset id with its trial id.
 */
public data class IntPair(
  public val id: Int,
  public val trialId: Int,
)
