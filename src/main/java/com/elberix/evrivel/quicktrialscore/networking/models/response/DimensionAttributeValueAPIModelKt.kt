package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * The value as it is stored in a dimension's attr_N column (same rules as
 * networking.models.response.ValueStrings): timestamps as ISO-8601 UTC with milliseconds
 * (truncated), locations as "[a,b]", every other value by its toString.
 */
fun DimensionAttributeValueAPIModel.stringRepresentation(): String = when (this) {
    is DimensionAttributeValueAPIModel.DimensionAttributeStringValueAPIModel -> value
    is DimensionAttributeValueAPIModel.DimensionAttributeNumericValueAPIModel -> value.toString()
    is DimensionAttributeValueAPIModel.DimensionAttributeDateValueAPIModel -> value.toString()
    is DimensionAttributeValueAPIModel.DimensionAttributeTimestampValueAPIModel ->
        value.toLocalDateTime(TimeZone.UTC).let {
            "${it.year.toString().padStart(4, '0')}-${it.monthNumber.toString().padStart(2, '0')}" +
                "-${it.dayOfMonth.toString().padStart(2, '0')}T${it.hour.toString().padStart(2, '0')}" +
                ":${it.minute.toString().padStart(2, '0')}:${it.second.toString().padStart(2, '0')}" +
                ".${(it.nanosecond / 1000000).toString().padStart(3, '0')}Z"
        }
    is DimensionAttributeValueAPIModel.DimensionAttributeLocationValueAPIModel -> "[${value.joinToString(",")}]"
    is DimensionAttributeValueAPIModel.DimensionAttributeChoiceValueAPIModel -> value.toString()
}
