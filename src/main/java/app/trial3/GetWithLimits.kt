package app.trial3

/**
 * Result row of getWithLimits.
 */
data class GetWithLimits(
    val id: Int,
    val order: Int,
    val internalOrder: Int,
    val visibility: String,
    val isRequired: Boolean,
    val shouldBeUsedForPlot: Boolean,
    val shouldAllowCreation: Boolean,
    val datasetId: Int,
    val dimensionMetaId: Int,
    val id_: Int?,
    val dimensionId: String?,
    val isOptional: Boolean?,
    val datasetDimensionMetaId: Int?,
    val limitText: String?
)
