package app.syncdata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import Pg.h_2
import Rg.e_2
import networking.models.response.DimensionAttributeValueProtocol
import networking.models.response.DimensionAttributeValueSerializer

/**
 * Each attributes element is decoded through DimensionAttributeValueSerializer and
 * createdTimestamp through e_2. No property has a default.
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
    @Serializable(with = e_2::class)
    @SerialName("created_timestamp")
    val createdTimestamp: h_2,
    val attributes: List<@Serializable(with = DimensionAttributeValueSerializer::class) DimensionAttributeValueProtocol>,
)
