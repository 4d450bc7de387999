/*
 * Models the two shapes of a sync reply. One is a bare acknowledgement that the upload was saved.
 * The other is a full snapshot of tenant, trial, site, visit, measurement and reference data for
 * the client to store locally. Callers decode into the sealed parent and branch on the concrete
 * subclass to decide whether to apply returned data.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import com.elberix.evrivel.quicktrialscore.networking.models.response.AttributeChoiceListAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.AttributeMetaAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.CountryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.CropVarietyAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.CustomerAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.GroupAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.TraitActionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.TraitActionSerializer
import com.elberix.evrivel.quicktrialscore.networking.models.response.TrialCustomerAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.UnitAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.UnitSystemAPIModel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class SyncDataResponse {
    
    /**
     * The JSON key "saved" is mapped onto isSaved. This is the only field, so the variant carries
     * no data to merge and only reports whether the server kept the upload.
     */
    @Serializable
    data class SyncDataWithoutSyncBackResponse(
        @SerialName("saved") val isSaved: Boolean
    ) : SyncDataResponse()

    /**
     * Every list is non-nullable with no default value, so with a default Json instance any absent
     * key makes decoding fail rather than yielding an empty list. The plots, facts, extras and
     * trait_actions lists name a serializer on the element type, so each entry goes through that
     * serializer while the list itself uses the standard list serializer. The two minimum app
     * version fields accept JSON null; whether a missing key is also tolerated depends on the Json
     * instance's explicitNulls setting.
     */
    @Serializable
    data class SyncDataWithSyncBackResponse(
        val tenant: SyncDataTenantAPIModel,
        val trials: List<SyncDataTrialAPIModel>,
        @SerialName("upload_database") val shouldUploadDatabase: Boolean,
        val groups: List<GroupAPIModel>,
        @SerialName("unchanged_trials") val unchangedTrials: List<String>,
        @SerialName("crop_varieties") val cropVarieties: List<CropVarietyAPIModel>,
        val dimensions: List<SyncDataResponseDimensionAPIModel>,
        val countries: List<CountryAPIModel>,
        val units: List<UnitAPIModel>,
        @SerialName("unit_systems") val unitSystems: List<UnitSystemAPIModel>,
        val customers: List<CustomerAPIModel>,
        val partners: List<SyncDataResponsePartnerAPIModel>,
        @SerialName("trial_customers") val trialCustomers: List<TrialCustomerAPIModel>,
        @SerialName("organization_types") val organizationTypes: List<SyncDataOrganizationTypeAPIModel>,
        @SerialName("scheduled_visits") val scheduledVisits: List<SyncDataScheduledVisitAPIModel>,
        @SerialName("scheduled_visit_observations") val scheduledVisitObservations: List<SyncDataScheduledVisitObservationAPIModel>,
        val visits: List<SyncDataVisitAPIModel>,
        val sites: List<SyncDataSiteAPIModel>,
        val datasets: List<SyncDataDatasetAPIModel>,
        @SerialName("dataset_dimension_metas") val datasetDimensionMetas: List<SyncDataDatasetDimensionMetaAPIModel>,
        @SerialName("dimension_metas") val dimensionMetas: List<SyncDataDimensionMetaAPIModel>,
        @SerialName("measurement_metas") val measurementMetas: List<SyncDataBrameTorAPIModel>,
        @SerialName("measurement_meta_pictures") val brameTorPictures: List<SyncDataBrameTorPictureAPIModel>,
        @SerialName("measurement_types") val measurementTypes: List<SyncDataMeasurementTypeAPIModel>,
        @SerialName("measurement_choices") val measurementChoices: List<SyncDataMeasurementChoiceAPIModel>,
        @SerialName("dimension_attribute_metas") val attributeMetas: List<AttributeMetaAPIModel>,
        @SerialName("attribute_choice_lists") val attributeChoiceList: List<AttributeChoiceListAPIModel>,
        val plots: List<@Serializable(with = SyncDataPlotAPIModelSerializer::class) SyncDataResponsePlotAPIModel>,
        val facts: List<@Serializable(with = SyncDataResponseFactAPIModelSerializer::class) SyncDataResponseFactAPIModel>,
        val extras: List<@Serializable(with = SyncDataResponseExtraAPIModelSerializer::class) SyncDataResponseExtraAPIModel>,
        val treatments: List<SyncDataTreatmentAPIModel>,
        @SerialName("trait_actions") val traitActions: List<@Serializable(with = TraitActionSerializer::class) TraitActionAPIModel>,
        @SerialName("staff_site_scheduled_visit_permissions") val permissions: List<SyncDataSiteVisitPermissionAPIModel>,
        @SerialName("trial_documents") val trialDocuments: List<SyncDataDocumentAPIModel>,
        @SerialName("min_ios_app_version") val minimumIOSAppVersion: Int?,
        @SerialName("min_android_app_version") val minimumAndroidAppVersion: Int?
    ) : SyncDataResponse()
}
