/*
 * Holds one linked-dimension limit; id and nameOverride may be null.
 */
package app.models

data class DatasetDimensionMetaLimitModel(
    val id: Int?,
    val nameOverride: String?,
    val isOptional: Boolean,
    val dimensionId: String,
)
