/*
 * Rebuilds a location from JSON by hand, taking each key name from the serializer's descriptor so
 * the names follow the @SerialName annotations.
 */
package app.sync5

import app.json.getRequiredDouble
import app.json.getRequiredString
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/** Reads a location from [jsonObject], using the serializer's element names as keys. */
internal fun KSerializer<SyncDataRequestLocationAPIModel>.decodeLocation(
    jsonObject: JsonObject
): SyncDataRequestLocationAPIModel {
    // Element indices follow declaration order: 1 is coordinates, 2 horizontal_accuracy, 3
    // vertical_accuracy and 4 valid_at. Index 0, type, is not read, so it keeps its default. Null
    // array items become null coordinates, and a missing array gives an empty list.
    return SyncDataRequestLocationAPIModel(
        coordinates = jsonObject[descriptor.getElementName(1)]
            ?.jsonArray
            ?.map { if (it is JsonNull) null else it.jsonPrimitive.double }
            ?: listOf(),
        horizontalAccuracy = jsonObject.getRequiredDouble(descriptor.getElementName(2)),
        verticalAccuracy = jsonObject.getRequiredDouble(descriptor.getElementName(3)),
        validUntil = jsonObject.getRequiredString(descriptor.getElementName(4))
            ?.let { Instant.parse(it) }
    )
}
