/*
 * Serializable location in which every field may be null; valid_at is read and written as an
 * ISO-8601 instant string.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.shared

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keep the property order, because deserializeFromJsonObject looks up each JSON key by its element
 * index, 0 to 5.
 */
@Serializable
data class LocationAPIModel(
    @SerialName("lat") val latitude: Double?,
    @SerialName("lon") val longitude: Double?,
    @SerialName("alt") val altitude: Double?,
    @SerialName("horizontal_accuracy") val horizontalAccuracy: Double?,
    @SerialName("vertical_accuracy") val verticalAccuracy: Double?,
    @SerialName("valid_at")
    @Serializable(with = InstantIso8601Serializer::class)
    val validUntil: Instant?,
)
