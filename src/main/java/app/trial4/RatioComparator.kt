/*
 * Orders DimensionStats by meanIndex ascending; a NaN mean from a zero count sorts after every
 * other value.
 */
package app.trial4

internal class RatioComparator : Comparator<DimensionStats> {
    override fun compare(p1: DimensionStats, p2: DimensionStats): Int {
        return compareValues(p1.meanIndex, p2.meanIndex)
    }
}
