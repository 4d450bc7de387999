/*
 * Builds a SyncDataRequestLocationAPIModel by hand from an already parsed JsonObject; the fact-log
 * serializer uses it for its location field. Key names come from the serializer's descriptor by
 * index, so they follow the SerialName annotations. The type field at index 0 is never read, so
 * the constructor default applies.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request.syncData

import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalDouble
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalString
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

internal fun KSerializer<SyncDataRequestLocationAPIModel>.deserializeFromJsonObject(jsonObject: JsonObject): SyncDataRequestLocationAPIModel {
    // Index 1 is "coordinates". A missing key gives an empty list, and any primitive element that
    // is not a number becomes null, so [1.5, "x"] reads as [1.5, null].
    val coordinates =
        jsonObject[descriptor.getElementName(1)]?.jsonArray?.map { it.jsonPrimitive.doubleOrNull }
            ?: emptyList()
    // Indices 2 and 3 are horizontal_accuracy and vertical_accuracy.
    val horizontalAccuracy = jsonObject.getOptionalDouble(descriptor.getElementName(2))
    val verticalAccuracy = jsonObject.getOptionalDouble(descriptor.getElementName(3))
    // Index 4 is "valid_at". When present, it must be an ISO-8601 instant or Instant.parse throws.
    val validFrom =
        jsonObject.getOptionalString(descriptor.getElementName(4))?.let { Instant.parse(it) }
    return SyncDataRequestLocationAPIModel(
        coordinates = coordinates,
        horizontalAccuracy = horizontalAccuracy,
        verticalAccuracy = verticalAccuracy,
        validUntil = validFrom
    )
}
