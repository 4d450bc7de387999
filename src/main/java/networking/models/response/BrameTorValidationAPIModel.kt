package networking.models.response

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Data class that contains measurement meta validation information.
 * @param isRequired: the boolean value of required
 * @param minimumValueForNumber: the minimal value for number type measurement
 * @param maximumValueForNumber: the maximal value for number type measurement
 * @param minimumValueForDate: the minimal value for date type measurement
 * @param maximumValueForDate: the maximal value for date type measurement
 * @param minimumValueForTimestamp: the minimal value for timestamp type measurement
 * @param maximumValueForTimestamp: the maximal value for timestamp type measurement
 * @param precision: the precision object for number type with for decimal places restriction
 */
@Serializable
data class BrameTorValidationAPIModel(
    @SerialName("required")
    val isRequired: Boolean,
    @SerialName("number_min_value")
    val minimumValueForNumber: Double?,
    @SerialName("number_max_value")
    val maximumValueForNumber: Double?,
    @SerialName("date_min_value")
    val minimumValueForDate: LocalDate?,
    @SerialName("date_max_value")
    val maximumValueForDate: LocalDate?,
    @SerialName("timestamp_min_value")
    val minimumValueForTimestamp: Instant?,
    @SerialName("timestamp_max_value")
    val maximumValueForTimestamp: Instant?,
    val precision: BrameTorValidationPrecisionAPIModel
)
