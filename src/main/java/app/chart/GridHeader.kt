/*
 * Header labels sort by their level key through compareLevels.
 */
package app.chart

data class GridHeader(
    val level: Key,
    val id: String,
    val name: String,
    val isVisible: Boolean,
) : Comparable<GridHeader> {
    override operator fun compareTo(other: GridHeader) = level.compareLevels(other.level)
}
