/*
 * Builds a LocationAPIModel by hand from an already parsed JsonObject, taking each key from the
 * serializer's descriptor so it matches the @SerialName values.
 */
@file:JvmName("LocationAPIModelKt")

package com.elberix.evrivel.quicktrialscore.networking.models.shared

import com.elberix.evrivel.quicktrialscore.networking.models.getDoubleOrNullIfAbsent
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalDouble
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalString
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject

/**
 * Element indexes follow declaration order, so index 0 gives "lat" and index 5 gives "valid_at".
 */
internal fun KSerializer<LocationAPIModel>.deserializeFromJsonObject(jsonObject: JsonObject): LocationAPIModel {
    // When valid_at is absent, validUntil stays null; a present string that is not a valid instant
    // makes Instant.parse throw.
    return LocationAPIModel(
        latitude = jsonObject.getOptionalDouble(descriptor.getElementName(0)),
        longitude = jsonObject.getOptionalDouble(descriptor.getElementName(1)),
        altitude = jsonObject.getDoubleOrNullIfAbsent(descriptor.getElementName(2)),
        horizontalAccuracy = jsonObject.getOptionalDouble(descriptor.getElementName(3)),
        verticalAccuracy = jsonObject.getOptionalDouble(descriptor.getElementName(4)),
        validUntil = jsonObject.getOptionalString(descriptor.getElementName(5))?.let { Instant.parse(it) },
    )
}
