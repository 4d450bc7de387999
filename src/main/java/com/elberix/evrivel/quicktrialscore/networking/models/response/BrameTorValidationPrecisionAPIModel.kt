/*
 * Decodes a precision limit from the JSON keys "digits" and "decimals"; either may be null, so
 * callers must handle an absent limit.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BrameTorValidationPrecisionAPIModel(
    @SerialName("digits") val maximumNumberOfDigits: Int?,
    @SerialName("decimals") val maximumDecimalPoint: Int?
)
