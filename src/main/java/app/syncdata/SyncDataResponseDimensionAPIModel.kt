package app.syncdata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import networking.models.response.DimensionAttributeValue
import networking.models.response.DimensionAttributeValueSerializer

/**
 * Each attributes element is decoded through DimensionAttributeValueSerializer and
 * createdTimestamp through InstantIso8601Serializer. No property has a default.
 */
@Serializable
data class SyncDataResponseDimensionAPIModel(
    val id: String,
    @SerialName("anonymized_code")
    val anonymizedCode: String?,
    val code: String,
    @SerialName("dimension_meta_id")
    val dimensionMetaId: String,
    val name: String,
    @Serializable(with = InstantIso8601Serializer::class)
    @SerialName("created_timestamp")
    val createdTimestamp: Instant,
    val attributes: List<@Serializable(with = DimensionAttributeValueSerializer::class) DimensionAttributeValue>,
)
