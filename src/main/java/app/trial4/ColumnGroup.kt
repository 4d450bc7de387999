/*
 * Holds one group's column and row indexes, dimension ids, hierarchy level, dataset ordering and
 * site flag.
 */
package app.trial4

data class ColumnGroup(
    val columnIndexes: Set<Int>,
    val rowIndexes: List<Int>,
    val dimensionMetaIds: Set<Int?>,
    val hierarchyLevel: Int,
    val additionalDimensions: Int,
    val minimumOrderOfDatasets: Int,
    @get:JvmName("hasSite") val hasSite: Boolean
)
