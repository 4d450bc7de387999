package tenant.sync

import app.models.TenantFeatureModel
import app.models.TenantModel

/**
 * Only tenant-level fields and features are carried over; the lists, minimumVersion and
 * shouldUploadDatabase are dropped.
 */
fun SyncTenantResponse.toDomain(): TenantModel {
    val tenantFeatures = mutableListOf<TenantFeatureModel>()
    // One model per map entry; an empty map yields an empty list.
    for (feature in features) {
        tenantFeatures.add(TenantFeatureModel(feature.key, feature.value))
    }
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
        features = tenantFeatures
    )
}
