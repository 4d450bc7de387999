/*
 * Builds a SyncDataLocationAPIModel by hand from an already-parsed JsonObject, taking each key
 * from the serializer's descriptor so the lookups use the model's @SerialName values.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalDouble
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalString
import kotlinx.datetime.Instant
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject

@OptIn(ExperimentalSerializationApi::class)
internal fun KSerializer<SyncDataLocationAPIModel>.deserializeFromJsonObject(
	jsonObject: JsonObject
): SyncDataLocationAPIModel {
	// Indices 0 to 5 follow the model's property order, so index 0 resolves to "location_lat";
	// reordering the properties would shift every lookup. A null timestamp string stays null
	// through ?.let, while a malformed one makes Instant.parse throw.
	return SyncDataLocationAPIModel(
		latitude = jsonObject.getOptionalDouble(descriptor.getElementName(0)),
		longitude = jsonObject.getOptionalDouble(descriptor.getElementName(1)),
		altitude = jsonObject.getOptionalDouble(descriptor.getElementName(2)),
		horizontalAccuracy = jsonObject.getOptionalDouble(descriptor.getElementName(3)),
		verticalAccuracy = jsonObject.getOptionalDouble(descriptor.getElementName(4)),
		validUntil = jsonObject.getOptionalString(descriptor.getElementName(5))?.let(Instant::parse)
	)
}
