package app.trial3

/**
 * Result row of siteDimensionOrderForDatasets.
 */
data class GetSiteDimensionOrderForDatasets(
    val id: Int,
    val trialId: Int,
    val internalOrder: Int
)
