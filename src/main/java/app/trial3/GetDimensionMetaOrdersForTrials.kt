package app.trial3

/**
 * Result row of getDimensionMetaOrdersForTrials.
 */
data class GetDimensionMetaOrdersForTrials(
    val id: Int,
    val trialId: Int,
    val dimensionMetaId: Int,
    val internalOrder: Int,
    val shouldBeUsedForPlot: Boolean
)
