/*
 * Converts epoch milliseconds into a TimeStamp by loading them into a GMT calendar with the root
 * locale and reading each date and time field from it.
 */
package app.time

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * A null argument leaves the freshly created calendar at the current time.
 */
fun fromMillis(millisSinceEpoch: Long? = null): TimeStamp {
    val cal = Calendar.getInstance(gmtZone, Locale.ROOT)
    return cal.toDateTime(millisSinceEpoch)
}

fun nowMillis(): Long = System.currentTimeMillis()

private val gmtZone = TimeZone.getTimeZone("GMT")

/**
 * Mutates the receiver when millis are given, otherwise reads whatever instant it already holds.
 */
fun Calendar.toDateTime(millisSinceEpoch: Long?): TimeStamp {
    val cal = this
    if (millisSinceEpoch != null) {
        cal.timeInMillis = millisSinceEpoch
    }

    val offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)).toLong()
    val second = cal.get(Calendar.SECOND)
    val minute = cal.get(Calendar.MINUTE)
    val hour = cal.get(Calendar.HOUR_OF_DAY)
    // Calendar counts Sunday = 1; shift to a Monday-first index
    val day = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7
    // Sunday 1 gives (1+5)%7 = 6 and Monday 2 gives 0, matching Weekday's declaration order.
    val weekDay = Weekday.fromIndex(day)
    val dayOfMonth = cal.get(Calendar.DAY_OF_MONTH)
    val dayOfYear = cal.get(Calendar.DAY_OF_YEAR)
    // Calendar.MONTH is zero-based, so January arrives as 0.
    val month = Month.fromIndex(cal.get(Calendar.MONTH))
    val year = cal.get(Calendar.YEAR)
    // For the GMT calendar built in fromMillis both offsets are 0, so this equals the input
    // millis.
    val utcMillis = cal.getTimeInMillis() + offset

    return TimeStamp(second, minute, hour, weekDay, dayOfMonth, dayOfYear, month, year, utcMillis)
}
