/*
 * Describes one dimension entry in a trial sync response, decoded by kotlinx.serialization with
 * the JSON keys dimension_meta_id and anonymized_code mapped to camelCase properties.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import com.elberix.evrivel.quicktrialscore.networking.models.response.DimensionAttributeValueAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.DimensionAttributeValueAPIModelSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each attributes element is decoded by DimensionAttributeValueAPIModelSerializer rather than a
 * generated serializer, and anonymizedCode may be null.
 */
@Serializable
data class SyncTrialDimensionAPIModel (
    val id: String,
    val name: String,
    @SerialName("dimension_meta_id")
    val dimensionMetaId: Int,
    @SerialName("anonymized_code")
    val anonymizedCode: String?,
    val attributes: List<@Serializable(with = DimensionAttributeValueAPIModelSerializer::class) DimensionAttributeValueAPIModel>
)
