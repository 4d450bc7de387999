/*
 * Accumulates, for one dimension, how many indices were seen and their running sum, so a mean
 * index can be read. Equality and hashing cover all three fields, so changing count or sumIndex
 * also changes the hash.
 */
package app.trial4

import app.models.DimensionMetaModel

class DimensionStats(val dimension: DimensionMetaModel, var count: Int = 0, var sumIndex: Int = 0) {
    val meanIndex: Double
        get() = sumIndex / count.toDouble()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DimensionStats) return false
        if (dimension != other.dimension) return false
        if (count != other.count) return false
        if (sumIndex != other.sumIndex) return false
        return true
    }

    override fun hashCode(): Int {
        var result = dimension.hashCode()
        result = 31 * result + count
        result = 31 * result + sumIndex
        return result
    }

    override fun toString(): String {
        return "DimensionStats(dimension=$dimension, count=$count, sumIndex=$sumIndex)"
    }
}
