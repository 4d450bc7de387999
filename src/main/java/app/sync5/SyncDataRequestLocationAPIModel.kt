/*
 * Describes a fact's position as a point with coordinates, two accuracies and an instant,
 * serialized under snake_case names.
 */
package app.sync5

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncDataRequestLocationAPIModel(
    val type: String = "Point",
    val coordinates: List<Double?>,
    @SerialName("horizontal_accuracy") val horizontalAccuracy: Double?,
    @SerialName("vertical_accuracy") val verticalAccuracy: Double?,
    @SerialName("valid_at") val validUntil: Instant?
)
