/*
 * Copies a synced tenant API model into TenantModel field by field, renaming several flags, and
 * turns each features entry's key and value into a TenantFeatureModel.
 */
package app.models

import app.syncdata.SyncDataTenantAPIModel

fun SyncDataTenantAPIModel.toTenantModel(): TenantModel {
    return TenantModel(
        id = id,
        name = name,
        slug = slug,
        expirationDate = expirationDate,
        isFreeTrial = isFreeTrial,
        sitesHaveLocation = hasSiteLocation,
        isPasswordLoginEnabled = allowLoginWithPassword,
        isSelectiveSyncEnabled = isSelectiveSyncEnabled,
        isCountryAndRegionMandatoryForSites = isCountryAndRegionMandatoryForSite,
        features = features.map { TenantFeatureModel(it.key, it.value) },
    )
}
