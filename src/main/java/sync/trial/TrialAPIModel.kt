package sync.trial

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponsePartnerAPIModel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import networking.models.response.Action
import networking.models.response.AttributeChoiceListAPIModel
import networking.models.response.AttributeMetaAPIModel

/**
 * Wire format for one trial in a sync response. The class-level serial name is what
 * kotlinx.serialization records as the type name, so renaming or moving the Kotlin class leaves
 * the wire format unchanged; the same goes for renaming properties, since each one is tied to its
 * JSON key by its own serial name. Only code and shouldShowWarningForMissingMeasurements have
 * defaults, so they are the only keys that may be missing. Under the default Json settings, any
 * other absent key throws MissingFieldException, even for nullable types like plants. Every list
 * except traitActions is non-null, so those keys must arrive as arrays, possibly empty, and never
 * as null. Any new field should get a default, or payloads that lack the field will stop decoding.
 * scheduledPlantingDate is decoded only through LocalDateIso8601Serializer, never through a default serializer.
 */
@Serializable
@SerialName("com.example.evrivel.quicktrialscore.networking.models.response.syncTrial.TrialAPIModel")
data class TrialAPIModel(
    @SerialName("id") val id: Int,
    @SerialName("name") val name: String,
    @SerialName("name_slug") val code: String = "",
    @SerialName("description") val description: String,
    @SerialName("plants") val plants: Int?,
    @SerialName("space_between_rows") val spaceBetweenRows: Double?,
    @SerialName("space_inside_rows") val spaceInsideRows: Double?,
    @SerialName("square_meters_per_plot") val squareMetersPerPlot: Double?,
    @SerialName("rows_per_plot") val rowsPerPlot: Int?,
    @SerialName("border") val border: String,
    @SerialName("field_selection") val fieldSelection: String,
    @SerialName("plot_length") val plotLength: Double?,
    @SerialName("plot_width") val plotWidth: Double?,
    @SerialName("scheduled_planting_date") @Serializable(with = LocalDateIso8601Serializer::class) val scheduledPlantingDate: LocalDate?,
    @SerialName("state") val state: String,
    @SerialName("plot_design") val plotDesign: String,
    @SerialName("manual_allow_create_dimension") val shouldAllowCreateDimension: Boolean,
    @SerialName("custom_plot_numbers") val hasCustomPlotNumbers: Boolean,
    @SerialName("validated") val isValidated: Boolean,
    @SerialName("walk_order") val walkingOrder: String,
    @SerialName("starting_corner") val startingCorner: String,
    @SerialName("version") val version: String,
    @SerialName("enable_bidir_sync") val isBidirectionalSyncEnabled: Boolean,
    @SerialName("disable_pictures_from_gallery") val disableSelectingPicturesFromGallery: Boolean,
    @SerialName("required_location_accuracy") val requiredLocationAccuracy: Int,
    @SerialName("warn_location_accuracy") val shouldShowLocationAccuracyWarning: Boolean,
    @SerialName("can_edit") val canEdit: Boolean,
    @SerialName("notebook_id") val notebookId: String?,
    @SerialName("stage_id") val stageId: String,
    @SerialName("field_preparation_type_id") val fieldPreparationTypeId: String?,
    @SerialName("crop_id") val cropId: String?,
    @SerialName("cultivation_type_id") val cultivationTypeId: String?,
    @SerialName("irrigation_type_id") val irrigationTypeId: String?,
    @SerialName("permission_hash") val permissionHash: String?,
    @SerialName("dimensions") val dimensions: List<SyncTrialDimensionAPIModel>,
    @SerialName("attribute_metas") val attributeMetas: List<AttributeMetaAPIModel>,
    @SerialName("attribute_choice_lists") val attributeChoiceLists: List<AttributeChoiceListAPIModel>,
    @SerialName("customer_dimensions") val customerDimensions: List<String>,
    @SerialName("datasets") val datasets: List<SyncTrialDatasetAPIModel>,
    @SerialName("dataset_dimension_metas") val datasetDimensionMetas: List<SyncTrialDatasetDimensionMetaAPIModel>,
    @SerialName("dimension_metas") val dimensionMetas: List<SyncTrialDimensionMetaAPIModel>,
    @SerialName("measurement_metas") val measurementMetas: List<SyncTrialBrameTorAPIModel>,
    @SerialName("measurement_types") val measurementTypes: List<SyncTrialMeasurementTypeAPIModel>,
    @SerialName("measurement_meta_pictures") val brameTorPictures: List<SyncTrialBrameTorPictureAPIModel>,
    @SerialName("measurement_choices") val measurementChoices: List<SyncTrialMeasurementChoiceAPIModel>,
    @SerialName("sites") val sites: List<SyncTrialSiteAPIModel>,
    @SerialName("scheduled_visits") val scheduledVisits: List<SyncTrialScheduledVisitAPIModel>,
    @SerialName("scheduled_visit_observations") val scheduledVisitObservations: List<SyncTrialScheduledVisitObservationAPIModel>,
    @SerialName("plots") val plots: List<SyncTrialResponsePlotAPIModel>,
    @SerialName("visits") val visits: List<SyncTrialVisitAPIModel>,
    @SerialName("facts") val facts: List<SyncTrialResponseFactAPIModel>,
    @SerialName("extras") val extras: List<SyncTrialResponseExtraAPIModel>,
    @SerialName("staff_site_scheduled_visit_permissions")
    val permissions: List<SyncTrialSiteVisitPermissionAPIModel>,
    @SerialName("partners") val partners: List<SyncDataResponsePartnerAPIModel>,
    @SerialName("organization_types") val organizationTypes: List<SyncTrialOrganizationTypeAPIModel>,
    @SerialName("customer_ids") val customerIds: List<Int>,
    @SerialName("trait_actions") val traitActions: List<Action>?,
    @SerialName("treatments") val treatments: List<SyncTrialTreatmentAPIModel>,
    @SerialName("trial_documents") val trialDocuments: List<SyncTrialDocumentAPIModel>,
    @SerialName("enforce_reason_for_editing_observations") val shouldAskForChangeReason: Boolean,
    @SerialName("warn_missing_observations") val shouldShowWarningForMissingMeasurements: Boolean = false
)
