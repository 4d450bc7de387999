/*
 * Defines the serializable request model for one dimension, giving most properties snake_case keys
 * when encoded.
 */
package app.sync5

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The class-level SerialName names the type, not a key. sourceId is encoded as created_from_id and
 * the coordinates as lat and lng, while id and name keep their property names.
 */
@Serializable
@SerialName("com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequestDimensionAPIModel")
data class SyncDataRequestDimensionAPIModel(
    val id: String,
    val name: String,
    @SerialName("dimension_meta_id")
    val dimensionMetaId: Int,
    @SerialName("anonymized_code")
    val anonymizedCode: String?,
    @SerialName("add_to_ddms")
    val addToDdms: List<String>?,
    @SerialName("add_to_mms")
    val addToMms: List<String>?,
    @SerialName("customer_id")
    val customerId: String?,
    @SerialName("partner_id")
    val partnerId: String?,
    @SerialName("country_id")
    val countryId: Int?,
    @SerialName("created_from_id")
    val sourceId: String?,
    @SerialName("lat")
    val latitude: Double?,
    @SerialName("lng")
    val longitude: Double?
)
