/*
 * Holds a tenant sync payload as a kotlinx.serialization model whose snake_case JSON keys map to
 * camelCase properties through @SerialName, while unannotated properties keep their own names as
 * keys. The model carries tenant flags, a minimum app version, an optional ISO-8601 expiration
 * date, lists of nested API models and a feature-flag map.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTenant

import com.elberix.evrivel.quicktrialscore.networking.models.response.CountryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.CropVarietyAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.CustomerAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.DimensionMetaResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.MinimumMobileAppVersion
import com.elberix.evrivel.quicktrialscore.networking.models.response.UnitAPIModel
import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * None of the properties has a default, so with default Json settings every key must appear or
 * decoding fails, and a null expiration_date is allowed only as an explicit null value. The
 * features entry must be a JSON object whose values are all booleans, such as {"x": true}.
 */
@Serializable
data class SyncTenantResponse(
    val id:Int,
    val slug:String,
    val name:String,
    @SerialName("is_free_trial") val isFreeTrial:Boolean,
    @SerialName("expiration_date") @Serializable(with = LocalDateIso8601Serializer::class) val expirationDate: LocalDate?,
    @SerialName("selective_sync_option")val isSelectiveSyncEnabled:Boolean,
    @SerialName("site_has_location") val hasSiteLocation:Boolean,
    @SerialName("allow_password_login") val allowLoginWithPassword:Boolean,
    @SerialName("min_version") val minimumVersion:MinimumMobileAppVersion,
    @SerialName("system_dimension_metas") val dimensionMetas:List<DimensionMetaResponse>,
    @SerialName("system_dimensions") val dimensions:List<SyncTenantDimensionAPIModel>,
    val units:List<UnitAPIModel>,
    val partners:List<SyncTenantPartnerAPIModel>,
    val customers:List<CustomerAPIModel>,
    @SerialName("crop_varieties") val cropVarieties:List<CropVarietyAPIModel>,
    val countries:List<CountryAPIModel>,
    @SerialName("upload_database") val shouldUploadDatabase:Boolean,
    @SerialName("country_and_region_mandatory_for_site") val isCountryAndRegionMandatoryForSite:Boolean,
    val features: Map<String,Boolean>
)
