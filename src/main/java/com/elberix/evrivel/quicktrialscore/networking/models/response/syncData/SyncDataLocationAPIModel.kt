/*
 * Describes one synced location reading as nullable coordinates, altitude, accuracies and a
 * timestamp, mapped to snake_case JSON keys through @SerialName.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field is nullable, so a JSON null decodes to null; the timestamp is read from the
 * "valid_at" key as an ISO-8601 string.
 */
@Serializable
data class SyncDataLocationAPIModel(
	@SerialName("location_lat")
	val latitude: Double?,

	@SerialName("location_lon")
	val longitude: Double?,

	@SerialName("location_alt")
	val altitude: Double?,

	@SerialName("location_horizontal_accuracy")
	val horizontalAccuracy: Double?,

	@SerialName("location_vertical_accuracy")
	val verticalAccuracy: Double?,

	@SerialName("valid_at")
	@Serializable(InstantIso8601Serializer::class)
    val validUntil: Instant?
)
