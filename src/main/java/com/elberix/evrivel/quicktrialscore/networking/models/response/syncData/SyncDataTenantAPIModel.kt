/*
 * Holds the tenant record from a sync response, decoded by kotlinx.serialization, which maps
 * snake_case JSON keys to these properties, parses the expiration date from an ISO 8601 string and
 * reads feature flags as a name-to-boolean map.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so under default Json settings every key must be present; only
 * expirationDate may be null.
 */
@Serializable
data class SyncDataTenantAPIModel(
    val id: Int,
    val name: String,
    val slug: String,
    @SerialName("is_free_trial") val isFreeTrial: Boolean,
    @SerialName("expiration_date") @Serializable(with = LocalDateIso8601Serializer::class) val expirationDate: LocalDate?,
    @SerialName("site_has_location") val hasSiteLocation: Boolean,
    @SerialName("allow_password_login") val allowLoginWithPassword: Boolean,
    @SerialName("selective_sync_option") val isSelectiveSyncEnabled: Boolean,
    @SerialName("country_and_region_mandatory_for_site") val isCountryAndRegionMandatoryForSite: Boolean,
    val features: Map<String, Boolean>
)
