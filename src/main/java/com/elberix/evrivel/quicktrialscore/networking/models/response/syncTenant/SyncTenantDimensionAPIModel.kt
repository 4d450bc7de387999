/*
 * Holds one dimension entry decoded by kotlinx.serialization from a tenant sync response.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTenant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two fields read snake_case JSON keys, and anonymized_code accepts null.
 */
@Serializable
data class SyncTenantDimensionAPIModel(
    val id: String,
    val name: String,
    val code: String,
    @SerialName("dimension_meta_id") val dimensionMetaId: Int,
    @SerialName("anonymized_code") val anonymizedCode: String?
)
