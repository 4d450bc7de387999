/*
 * Holds a flat record linking a dataset to a dimension meta entry, with its display and usage
 * flags.
 */
package app.dataset.model

/**
 * Nullable fields may be left null.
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
    val nameOverride: String?,
    val isOptional: Boolean?,
    val datasetDimensionMetaId: Int?,
    val dimensionId: String?
)
