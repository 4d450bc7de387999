/*
 * Immutable row value carrying a treatment id, factor id, dimension id and dataset dimension meta
 * id.
 */
package app.trial3

data class GetTreatmentDimensions(
    val treatmentId: String,
    val factorId: Int,
    val dimensionId: String,
    val datasetDimensionMetaId: Int
)
