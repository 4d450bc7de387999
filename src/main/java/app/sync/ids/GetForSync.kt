/*
 * Pairs a dimension id string with an integer dataset dimension meta id.
 */
package app.sync.ids

data class GetForSync(
    val dimensionId: String,
    val datasetDimensionMetaId: Int
)
