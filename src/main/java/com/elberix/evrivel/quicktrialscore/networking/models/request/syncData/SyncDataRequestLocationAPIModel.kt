/*
 * Holds the point location sent with a fact in a sync request and is serialized by the
 * plugin-generated serializer. Its declared field order also fixes the element indices that
 * deserializeFromJsonObject looks up.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request.syncData

import kotlinx.datetime.Instant
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SyncDataRequestLocationAPIModel(
    // Always written, even when it holds the default value
    @EncodeDefault
    val type: String = "Point",
    val coordinates: List<Double?>,
    @SerialName("horizontal_accuracy")
    val horizontalAccuracy: Double?,
    @SerialName("vertical_accuracy")
    val verticalAccuracy: Double?,
    @SerialName("valid_at")
    val validUntil: Instant?,
)
