package tenant.sync

import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTenant.SyncTenantDimensionAPIModel
import app.models.DimensionModel
import app.models.SyncState
import app.models.TenantFeatureModel
import kotlinx.datetime.Clock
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

/**
 * A system dimension of the tenant response as the dimension store keeps it: synced, stamped at
 * mapping time as the trial's dimensions are (sync/trial SyncTrialDimensionMapper), no attributes.
 */
fun SyncTenantDimensionAPIModel.toModel(): DimensionModel = DimensionModel(
    id = id,
    name = name,
    anonymizedCode = anonymizedCode,
    state = SyncState.SYNCED,
    createdTimestamp = Clock.System.now(),
    dimensionMetaId = dimensionMetaId,
    attributes = emptyList(),
)
