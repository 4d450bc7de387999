/*
 * Groups a fact's validity flag with its dataset and dimension map.
 */
package app.facts

data class GetInvalidFactResult(
    val id: String,
    val datasetId: Int,
    val isInvalid: Boolean,
    val referenceDimensionId: String?,
    val dimensions: Map<Int, String>
)
