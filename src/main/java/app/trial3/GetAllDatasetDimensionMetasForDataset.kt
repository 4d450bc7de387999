package app.trial3

/**
 * Result row of queryDatasetDimensionMetasForDataset.
 */
data class GetAllDatasetDimensionMetasForDataset(
    val dimensionMetaId: Int,
    val internalOrder: Int
)
