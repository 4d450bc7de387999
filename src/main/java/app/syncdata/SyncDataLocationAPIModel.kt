/*
 * Carries a location fix, its two accuracies and a timestamp; every field is nullable.
 */
package app.syncdata

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The timestamp property is named validUntil but reads and writes the "valid_at" key.
 */
@Serializable
data class SyncDataLocationAPIModel(
    @SerialName("location_lat") val latitude: Double?,
    @SerialName("location_lon") val longitude: Double?,
    @SerialName("location_alt") val altitude: Double?,
    @SerialName("location_horizontal_accuracy") val horizontalAccuracy: Double?,
    @SerialName("location_vertical_accuracy") val verticalAccuracy: Double?,
    @SerialName("valid_at") val validUntil: Instant?
)
