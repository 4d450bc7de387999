/*
 * Models the two possible bodies of a sync response, decoded with kotlinx.serialization into one
 * sealed type so callers branch with a when over its subclasses. One case carries the full data
 * set: tenant, trials and reference lists through plots, facts and documents. It also carries a
 * flag asking for the local database to be uploaded, and minimum app versions per platform. The
 * other case carries only a saved flag. The payload must name which case applies, because a sealed
 * hierarchy's serializer picks the subclass from a discriminator field in the JSON.
 */
package app.syncdata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import networking.models.response.Action
import networking.models.response.ActionSerializer
import networking.models.response.ApiBrameTor
import networking.models.response.AttributeChoiceListApiModel
import networking.models.response.AttributeMetaApiModel
import networking.models.response.CountryAPIModel
import networking.models.response.CropVarietyAPIModel
import networking.models.response.CustomerAPIModel
import networking.models.response.GroupAPIModel
import networking.models.response.TrialCustomerApiModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.UnitAPIModel

@Serializable
sealed class SyncDataResponse {

    @Serializable
    data class SyncDataWithSyncBackResponse(
            val tenant: SyncDataTenantAPIModel,
            val trials: List<SyncDataTrialModel>,

            @SerialName("upload_database")
            val shouldUploadDatabase: Boolean,

            val groups: List<GroupAPIModel>,

            @SerialName("unchanged_trials")
            val unchangedTrials: List<String>,
            @SerialName("crop_varieties")
            val cropVarieties: List<CropVarietyAPIModel>,
            val dimensions: List<SyncDataResponseDimensionAPIModel>,
            val countries: List<CountryAPIModel>,
            val units: List<UnitAPIModel>,

            @SerialName("unit_systems")
            val unitSystems: List<ApiBrameTor>,

            val customers: List<CustomerAPIModel>,
            val partners: List<SyncDataResponsePartnerAPIModel>,
            @SerialName("trial_customers")
            val trialCustomers: List<TrialCustomerApiModel>,
            @SerialName("organization_types")
            val organizationTypes: List<SyncDataOrganizationType>,

            @SerialName("scheduled_visits")
            val scheduledVisits: List<SyncDataScheduledVisitApiModel>,

            @SerialName("scheduled_visit_observations")
            val scheduledVisitObservations: List<SyncDataScheduledVisitObservationApiModel>,

            val visits: List<SyncDataVisitAPIModel>,
            val sites: List<SyncDataSiteApiModel>,
            val datasets: List<SyncDataDatasetAPIModel>,

            @SerialName("dataset_dimension_metas")
            val datasetDimensionMetas: List<SyncDataDatasetDimensionMetaAPIModel>,

            @SerialName("dimension_metas")
            val dimensionMetas: List<SyncDataDimensionMetaAPIModel>,

            @SerialName("measurement_metas")
            val measurementMetas: List<SyncDataBrameTorApiModel>,

            @SerialName("measurement_meta_pictures")
            val brameTorPictures: List<SyncDataBrameTorPictureAPIModel>,

            @SerialName("measurement_types")
            val measurementTypes: List<SyncDataMeasurementType>,

            @SerialName("measurement_choices")
            val measurementChoices: List<SyncDataMeasurementChoiceApiModel>,

            @SerialName("dimension_attribute_metas")
            val attributeMetas: List<AttributeMetaApiModel>,
            @SerialName("attribute_choice_lists")
            val attributeChoiceList: List<AttributeChoiceListApiModel>,
            val plots: List<SyncDataPlotAPIModel>,
            val facts: List<SyncDataResponseFact>,
            val extras: List<SyncDataResponseExtra>,
            val treatments: List<SyncDataTreatment>,
            @SerialName("trait_actions")
            val traitActions: List<@Serializable(with = ActionSerializer::class) Action>,
            @SerialName("staff_site_scheduled_visit_permissions")
            val permissions: List<SyncDataSiteVisitPermissionAPIModel>,

            @SerialName("trial_documents")
            val trialDocuments: List<SyncDataDocumentAPIModel>,

            @SerialName("min_ios_app_version")
            val minimumIOSAppVersion: Int?,
            @SerialName("min_android_app_version")
            val minimumAndroidAppVersion: Int?

    ) : SyncDataResponse()

    /**
     * Holds only the saved flag, read from the saved key.
     */
    @Serializable
    data class SyncDataWithoutSyncBackResponse(
            @SerialName("saved")
            val isSaved: Boolean
    ) : SyncDataResponse()

}
