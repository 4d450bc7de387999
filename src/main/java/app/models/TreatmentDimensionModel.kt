/*
 * Links a treatment and a dimension with their dataset dimension meta ids.
 */
package app.models

data class TreatmentDimensionModel(
    val datasetDimensionMetaLimitId: Int,
    val datasetDimensionMetaId: Int,
    val treatmentId: String,
    val dimensionId: String,
)
