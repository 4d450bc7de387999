/*
 * Describes one dimension value, linked to its dimension meta by id.
 */
package app.chart

data class DimensionValue(
    val id: String, // not-null
    val name: String,
    val dimensionMetaId: Int,
    val index: Int,
)
