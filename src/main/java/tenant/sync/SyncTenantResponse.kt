package tenant.sync

import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTenant.SyncTenantDimensionAPIModel
import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponsePartnerAPIModel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import networking.models.response.CountryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.CropVarietyAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.CustomerAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.DimensionMetaResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.MinimumMobileAppVersion
import com.elberix.evrivel.quicktrialscore.networking.models.response.UnitAPIModel

/**
 * Every property lacks a default, so each key must be present in the payload unless the Json
 * instance is configured otherwise; only expiration_date may be null. Several Kotlin names differ
 * from their wire keys, so renaming a property leaves the key intact, while editing a SerialName
 * breaks decoding.
 */
@Serializable
data class SyncTenantResponse(
    @SerialName("id") val id: Int,
    @SerialName("slug") val slug: String,
    @SerialName("name") val name: String,
    @SerialName("is_free_trial") val isFreeTrial: Boolean,
    @SerialName("expiration_date")
    @Serializable(with = LocalDateIso8601Serializer::class) val expirationDate: LocalDate?,
    @SerialName("selective_sync_option") val isSelectiveSyncEnabled: Boolean,
    @SerialName("site_has_location") val hasSiteLocation: Boolean,
    @SerialName("allow_password_login") val allowLoginWithPassword: Boolean,
    @SerialName("min_version") val minimumVersion: MinimumMobileAppVersion,
    @SerialName("system_dimension_metas") val dimensionMetas: List<DimensionMetaResponse>,
    @SerialName("system_dimensions") val dimensions: List<SyncTenantDimensionAPIModel>,
    @SerialName("units") val units: List<UnitAPIModel>,
    @SerialName("partners") val partners: List<SyncDataResponsePartnerAPIModel>,
    @SerialName("customers") val customers: List<CustomerAPIModel>,
    @SerialName("crop_varieties") val cropVarieties: List<CropVarietyAPIModel>,
    @SerialName("countries") val countries: List<CountryAPIModel>,
    @SerialName("upload_database") val shouldUploadDatabase: Boolean,
    @SerialName("country_and_region_mandatory_for_site") val isCountryAndRegionMandatoryForSite: Boolean,
    @SerialName("features") val features: Map<String, Boolean>
)
