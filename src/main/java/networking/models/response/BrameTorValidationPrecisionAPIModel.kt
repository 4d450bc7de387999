/*
 * Holds the decoded digit and decimal limits; either one is null when the JSON carries null for
 * it.
 */
package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BrameTorValidationPrecisionAPIModel(
    @SerialName("digits") val maximumNumberOfDigits: Int?,
    @SerialName("decimals") val maximumDecimalPoint: Int?
)
