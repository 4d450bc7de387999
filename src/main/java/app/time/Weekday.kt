/*
 * Seven days declared Monday-first, so fromIndex maps 0 to MONDAY and 6 to SUNDAY.
 */
package app.time

enum class Weekday(private val label: String) {
    MONDAY("Mon"),
    TUESDAY("Tue"),
    WEDNESDAY("Wed"),
    THURSDAY("Thu"),
    FRIDAY("Fri"),
    SATURDAY("Sat"),
    SUNDAY("Sun");

    companion object {
        /**
         * Indexes outside 0..6 throw IndexOutOfBoundsException.
         */
        fun fromIndex(index: Int): Weekday {
            return entries[index]
        }
    }
}
