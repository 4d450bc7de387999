/*
 * Holds one organization type from sync response data.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps JSON keys like use_for_breeders onto these names; no field has a default, so
 * every key is required.
 */
@Serializable
data class SyncDataOrganizationTypeAPIModel(
    val id: String,
    @SerialName("public") val isPublic: Boolean,
    @SerialName("use_for_breeders") val shouldUseForBreeders: Boolean,
    @SerialName("use_for_producers") val shouldUseForProducers: Boolean,
    @SerialName("use_for_customers") val shouldUseForCustomers: Boolean,
)
