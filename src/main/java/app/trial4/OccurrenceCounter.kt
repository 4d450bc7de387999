/*
 * Tallies how often each value, null included, is seen; values never seen count zero.
 */
package app.trial4

class OccurrenceCounter {
    private val counts = mutableMapOf<Any?, Int>()

    fun increment(value: Any?) {
        counts[value] = (counts[value] ?: 0) + 1
    }

    fun getCount(value: Any?): Int = counts[value] ?: 0

    override fun toString(): String {
        return counts.toString()
    }
}
