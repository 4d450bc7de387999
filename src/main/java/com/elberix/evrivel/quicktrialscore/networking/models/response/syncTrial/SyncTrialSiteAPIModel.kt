/*
 * Holds one trial site record decoded from sync JSON by kotlinx.serialization, mapping the
 * payload's snake_case keys onto Kotlin properties.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only dimensionId must be non-null; every other field accepts a JSON null.
 */
@Serializable
data class SyncTrialSiteAPIModel(
    @SerialName("dimension_ptr_id") val dimensionId : String,
    @SerialName("created_from_id") val sourceId: String?,
    @SerialName("partner_id") val partnerId: Int?,
    @SerialName("customer_id") val customerId: Int?,
    @SerialName("country_id") val countryId: Int?,
    @SerialName("lat") val latitude: Double?,
    @SerialName("lng") val longitude: Double?
)
