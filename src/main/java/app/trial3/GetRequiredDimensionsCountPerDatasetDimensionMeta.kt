package app.trial3

/**
 * Result row of getRequiredDimensionsCountPerDatasetDimensionMeta.
 */
data class GetRequiredDimensionsCountPerDatasetDimensionMeta(
    val id: Int,
    val count: Long
)
