/*
 * Immutable record of three string ids: dataset dimension meta, treatment and dimension.
 */
package com.elberix.evrivel.quicktrialscore.models

data class TreatmentDimensionModel (
    val datasetDimensionMetaId: String,
    val treatmentId: String,
    val dimensionId: String
)
