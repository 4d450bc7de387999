/*
 * Models one site entry of sync data decoded by kotlinx.serialization, where only the dimension id
 * must be non-null.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName keys fix the JSON field names, so renaming these properties leaves the wire
 * format unchanged.
 */
@Serializable
data class SyncDataSiteAPIModel(
    @SerialName("dimension_ptr_id")
    val dimensionId: String,

    @SerialName("created_from_id")
    val sourceId: String?,
    @SerialName("partner_id")
    val partnerId: String?,
    @SerialName("customer_id")
    val customerId: String?,
    @SerialName("country_id")
    val countryId: String?,

    @SerialName("lat")
    val latitude: Double?,
    @SerialName("lng")
    val longitude: Double?
)
