package app.trial3

/**
 * Result row of queryDimensionMetaOrdersInPlotDimensions.
 */
data class GetDimensionMetaOrdersInPlotDimensions(
    val trialId: Int,
    val dimensionMetaId: Int,
    val internalOrder: Int
)
