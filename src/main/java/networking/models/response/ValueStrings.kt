/*
 * Turns each DimensionAttributeValue variant into a plain string. Strings pass through unchanged,
 * locations become bracketed comma-joined lists, and timestamps are shifted to UTC before
 * zero-padding each field. Nanoseconds are cut down to milliseconds, so 5,000,000 ns prints as
 * 005.
 */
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
 * This when has no else branch, so it must cover every variant, and adding a variant requires a
 * case here.
 */
fun DimensionAttributeValue.toValueString(): String = when (this) {
    is DimensionAttributeValue.NumericValueModel -> value.toString()
    is DimensionAttributeValue.StringValueModel -> value
    is DimensionAttributeValue.DateValueModel -> value.toString()
    is DimensionAttributeValue.TimestampValueModel -> formatDateTime(
        value.toLocalDateTime(TimeZone.UTC)
    )

    is DimensionAttributeValue.LocationValueModel -> "[${value.joinToString(",")}]"
    is DimensionAttributeValue.ChoiceValueModel -> value.toString()
}
