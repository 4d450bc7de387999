package app.trial3

/**
 * Row of DatasetQueries.masterDatasetIds: a trial's master dataset (the one whose dimension metas
 * are used for plots) with its trial id.
 */
public data class MasterDatasetIds(
  public val masterDatasetId: Int,
  public val trialId: Int,
)
