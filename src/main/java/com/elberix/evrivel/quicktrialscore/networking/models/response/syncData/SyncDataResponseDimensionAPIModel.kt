/*
 * Holds one dimension record decoded from a sync-data response, mapping snake_case JSON keys onto
 * Kotlin properties and reading the creation time as an Instant.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import com.elberix.evrivel.quicktrialscore.networking.models.response.DimensionAttributeValueAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.DimensionAttributeValueAPIModelSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each attribute element is decoded with DimensionAttributeValueAPIModelSerializer rather than a
 * generated serializer. Only anonymizedCode may be null, so decoding fails if any other field is
 * missing or null.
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
    @SerialName("created_timestamp")
    val createdTimestamp: Instant,
    val attributes: List<@Serializable(with = DimensionAttributeValueAPIModelSerializer::class) DimensionAttributeValueAPIModel>
)
