/*
 * Wraps a DimensionStats comparator and breaks its ties by ascending dimension id, so that stats
 * with equal means still get a fixed order.
 */
package app.trial4

class ThenByDimensionComparator(private val comparator: Comparator<DimensionStats>) : Comparator<DimensionStats> {
    override fun compare(p1: DimensionStats, p2: DimensionStats): Int {
        val r = comparator.compare(p1, p2)
        if (r != 0) return r
        return compareValues(p1.dimension.id, p2.dimension.id)
    }
}
