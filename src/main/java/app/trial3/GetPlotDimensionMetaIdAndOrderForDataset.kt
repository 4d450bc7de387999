package app.trial3

/**
 * Result row of queryPlotDimensionMetaIdAndOrderForDataset.
 */
data class GetPlotDimensionMetaIdAndOrderForDataset(
    val internalOrder: Int,
    val dimensionMetaId: Int
)
