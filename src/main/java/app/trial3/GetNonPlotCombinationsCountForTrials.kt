package app.trial3

/**
 * Result row of getNonPlotCombinationsCountForTrials.
 */
data class GetNonPlotCombinationsCountForTrials(
    val datasetId: Int,
    val id: Int,
    val count: Long
)
