/*
 * Holds one dimension record for a sync request as a serializable data class; most keys are
 * snake_case, created_from_id maps to sourceId, and lat/lng map to latitude/longitude.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request.syncData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * None of the properties has a default, so with default Json settings every key, even the nullable
 * ones, must be present when decoding.
 */
@Serializable
data class SyncDataRequestDimensionAPIModel (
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
    @SerialName(value = "lat")
    val latitude: Double?,
    @SerialName(value = "lng")
    val longitude: Double?
)
