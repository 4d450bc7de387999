/*
 * Decodes validation rules from a JSON response with kotlinx.serialization: a required flag,
 * optional number, date and timestamp bounds, and a precision. SerialName maps the snake_case keys
 * onto these properties.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The bounds are nullable, so a JSON null decodes to Kotlin null. A null in required or precision
 * makes decoding fail.
 */
@Serializable
data class BrameTorValidationAPIModel (
    @SerialName("required") val isRequired: Boolean,
    @SerialName("number_min_value") val minimumValueForNumber: Double?,
    @SerialName("number_max_value") val maximumValueForNumber: Double?,
    @SerialName("date_min_value") val minimumValueForDate: LocalDate?,
    @SerialName("date_max_value") val maximumValueForDate: LocalDate?,
    @SerialName("timestamp_min_value") val minimumValueForTimestamp: Instant?,
    @SerialName("timestamp_max_value") val maximumValueForTimestamp: Instant?,
    @SerialName("precision") val precision: BrameTorValidationPrecisionAPIModel
)
