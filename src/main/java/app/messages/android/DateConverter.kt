package app.messages.android

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime
import java.util.Date

/**
 * Converts between java.util.Date and the kotlinx.datetime types. A LocalDate stands for the
 * start of that day in the device time zone.
 */
object DateConverter {

    @JvmStatic
    fun toDate(date: LocalDate): Date =
        Date(date.atStartOfDayIn(TimeZone.currentSystemDefault()).toEpochMilliseconds())

    @JvmStatic
    fun fromDate(date: Date): LocalDate =
        Instant.fromEpochMilliseconds(date.time).toLocalDateTime(TimeZone.currentSystemDefault()).date

    @JvmStatic
    fun fromInstant(instant: Instant): Date = Date(instant.toEpochMilliseconds())

    /**
     * Date pickers hand over the selected day as milliseconds at midnight UTC.
     */
    @JvmStatic
    fun toLocalDate(millis: Long): LocalDate =
        Instant.fromEpochMilliseconds(millis).toLocalDateTime(TimeZone.UTC).date
}
