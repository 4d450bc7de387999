/*
 * Decodes the tenant record from sync JSON, including its free-trial expiry, login and sync
 * options, and feature flags keyed by name.
 */
package app.syncdata

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * expiration_date must be an ISO 8601 calendar date string or null. features keeps each flag name
 * with its boolean, and a name absent from the JSON has no entry.
 */
@Serializable
data class SyncDataTenantAPIModel(
    @SerialName("id") val id: Int,
    @SerialName("name") val name: String,
    @SerialName("slug") val slug: String,
    @SerialName("is_free_trial") val isFreeTrial: Boolean,
    @SerialName("expiration_date") @Serializable(with = LocalDateIso8601Serializer::class) val expirationDate: LocalDate?,
    @SerialName("site_has_location") val hasSiteLocation: Boolean,
    @SerialName("allow_password_login") val allowLoginWithPassword: Boolean,
    @SerialName("selective_sync_option") val isSelectiveSyncEnabled: Boolean,
    @SerialName("country_and_region_mandatory_for_site") val isCountryAndRegionMandatoryForSite: Boolean,
    @SerialName("features") val features: Map<String, Boolean>
)
