/*
 * Lists the plot orderings, each with a fixed integer that fromValue maps back.
 */
package app.plot.filter

enum class PlotOrder(val value: Int) {
    WALKING_ORDER(0),
    NAME(1);

    companion object {
        fun fromValue(value: Int): PlotOrder {
            // Unknown integers throw instead of defaulting.
            return entries.firstOrNull { it.value == value }
                ?: throw IllegalArgumentException("unknown plot order value: $value")
        }
    }

}
