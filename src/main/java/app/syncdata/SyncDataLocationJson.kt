/*
 * Builds a location model by hand from a flat JSON object. Each key is looked up through the
 * serializer's own descriptor, so the key names stay those given by the model's @SerialName
 * annotations.
 */
package app.syncdata

import app.json.getRequiredDouble
import app.json.getRequiredString
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject

fun KSerializer<SyncDataLocationAPIModel>.deserializeLocation(
    jsonObject: JsonObject
): SyncDataLocationAPIModel {
    // Element indices follow constructor order, so index 0 yields "location_lat" and index 5
    // yields "valid_at".
    val latitude = jsonObject.getRequiredDouble(descriptor.getElementName(0))
    val longitude = jsonObject.getRequiredDouble(descriptor.getElementName(1))
    val altitude = jsonObject.getRequiredDouble(descriptor.getElementName(2))
    val horizontalAccuracy = jsonObject.getRequiredDouble(descriptor.getElementName(3))
    val verticalAccuracy = jsonObject.getRequiredDouble(descriptor.getElementName(4))
    val validUntilStr = jsonObject.getRequiredString(descriptor.getElementName(5))

    return SyncDataLocationAPIModel(
        latitude = latitude,
        longitude = longitude,
        altitude = altitude,
        horizontalAccuracy = horizontalAccuracy,
        verticalAccuracy = verticalAccuracy,
        validUntil = validUntilStr?.let { Instant.parse(it) }
    )
}
