/*
 * Plain data holder for a fact's optional flag and dimension ids.
 */
package app.facts

data class GetOptionalFactResult(
    val id: String,
    val datasetId: Int,
    val isOptional: Boolean,
    val dimensionIds: List<String>,
)
