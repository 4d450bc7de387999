package networking.models.response

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

// ISO-8601 UTC timestamp with millisecond precision.
private fun formatDateTime(dateTime: LocalDateTime): String =
    "${dateTime.year.toString().padStart(4, '0')}" +
            "-${dateTime.monthNumber.toString().padStart(2, '0')}" +
            "-${dateTime.dayOfMonth.toString().padStart(2, '0')}" +
            "T${dateTime.hour.toString().padStart(2, '0')}" +
            ":${dateTime.minute.toString().padStart(2, '0')}" +
            ":${dateTime.second.toString().padStart(2, '0')}" +
            ".${(dateTime.nanosecond / 1000000).toString().padStart(3, '0')}Z"

/**
 * Timestamps are converted in UTC so the trailing "Z" holds. Milliseconds are truncated, not
 * rounded: 123999999 ns gives ".123". Locations join without spaces, so two elements give "[a,b]".
 */
fun DerivedFormula.toValueString(): String = when (this) {
    is DerivedFormula.NumericValueModel -> value.toString()
    is DerivedFormula.StringValueModel -> value
    is DerivedFormula.DateValueModel -> value.toString()
    is DerivedFormula.TimestampValueModel -> formatDateTime(
        value.toLocalDateTime(TimeZone.UTC)
    )

    is DerivedFormula.LocationValueModel -> "[${value.joinToString(",")}]"
    is DerivedFormula.ChoiceValueModel -> value.toString()
}
