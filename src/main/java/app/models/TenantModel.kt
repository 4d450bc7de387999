/*
 * Holds a tenant's identity, optional expiration date, login, sync and site rules, and its feature
 * flags as an app Model.
 */
package app.models

import kotlinx.datetime.LocalDate

data class TenantModel(
    val id: Int,
    val name: String,
    val slug: String,
    val expirationDate: LocalDate?,
    val isFreeTrial: Boolean,
    val sitesHaveLocation: Boolean,
    val isPasswordLoginEnabled: Boolean,
    val isSelectiveSyncEnabled: Boolean,
    val isCountryAndRegionMandatoryForSites: Boolean,
    val features: List<TenantFeatureModel>,
) : Model
