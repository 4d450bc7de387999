/*
 * Immutable data class holding a dataset id and name, its order, and a fact-adding flag.
 */
package app.chart

data class DatasetInfo(
    val id: Int,
    val name: String,
    val order: Int,
    val canAddFact: Boolean
)
