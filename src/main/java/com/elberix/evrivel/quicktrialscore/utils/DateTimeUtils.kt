/*
 * Converts Double timestamps in seconds since the Unix epoch into kotlinx-datetime values, all
 * read in UTC.
 */
package com.elberix.evrivel.quicktrialscore.utils

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

internal object DateTimeUtils {

    fun localDateFromTimestamp(timestamp: Double): LocalDate {
        return localDateTimeFromTimestamp(timestamp).date
    }

    fun instantFromTimestamp(timestamp: Double): Instant {
        // Multiplying by 1000 gives milliseconds, and toLong truncates the fraction, so 1.2345
        // becomes 1234 ms.
        return Instant.fromEpochMilliseconds((timestamp * 1000).toLong())
    }

    fun localDateTimeFromTimestamp(timestamp: Double): LocalDateTime {
        return instantFromTimestamp(timestamp)
            .toLocalDateTime(timeZone = TimeZone.UTC)
    }

}
