package app.database

/**
 * A single result of a derived trait calculation: the computed value together with its
 * dataset, visit, plot, reference dimension and dimension values.
 */
data class DerivedTraitCalculationResult(
    val value: String?,
    val datasetId: Int,
    val visitId: String?,
    val plotId: String?,
    val referenceDimensionId: String?,
    val dimensions: Map<*, *>,
)
