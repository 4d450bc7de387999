/*
 * Holds one trial as decoded from a JSON response. It carries the trial's own settings and plot
 * layout, plus lists of related records such as dimensions, datasets, measurement definitions,
 * sites, visits, plots, facts, treatments and documents. The class is a plain
 * kotlinx.serialization data class with no behavior, so its annotations alone drive decoding.
 * SerialName maps each snake_case JSON key onto a Kotlin property whose name can differ from the
 * key, for example name_slug to code or validated to isValidated. The nested element types come
 * from this package or from the response and syncData packages imported above.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import com.elberix.evrivel.quicktrialscore.networking.models.response.AttributeChoiceListAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.AttributeMetaAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.TraitActionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.TraitActionSerializer
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponsePartnerAPIModel
import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization, a property without a default is required, so a missing key fails
 * decoding unless the Json instance is configured otherwise. Only code and
 * shouldShowWarningForMissingMeasurements may be absent, falling back to an empty string and
 * false. A nullable type such as plants or notebookId accepts an explicit JSON null, and
 * traitActions is the one list that may itself be null. The element types of plots, facts, extras
 * and traitActions carry type-use annotations naming custom serializers, so that serializer
 * decodes each element while the list itself gets standard handling. scheduledPlantingDate uses
 * LocalDate's default ISO-8601 serializer.
 */
@Serializable
data class TrialAPIModel(
    val id: Int,
    val name: String,
    @SerialName("name_slug") val code: String = "",
    val description: String,
    val plants: Int?,
    @SerialName("space_between_rows") val spaceBetweenRows: Double?,
    @SerialName("space_inside_rows") val spaceInsideRows: Double?,
    @SerialName("square_meters_per_plot") val squareMetersPerPlot: Double?,
    @SerialName("rows_per_plot") val rowsPerPlot: Int?,
    val border: String,
    @SerialName("field_selection") val fieldSelection: String,
    @SerialName("plot_length") val plotLength: Double?,
    @SerialName("plot_width") val plotWidth: Double?,
    @SerialName("scheduled_planting_date") val scheduledPlantingDate: LocalDate?,
    val state: String,
    @SerialName("plot_design") val plotDesign: String,
    @SerialName("manual_allow_create_dimension")
    val shouldAllowCreateDimension: Boolean,
    @SerialName("custom_plot_numbers") val hasCustomPlotNumbers: Boolean,
    @SerialName("validated") val isValidated: Boolean,
    @SerialName("walk_order") val walkingOrder: String,
    @SerialName("starting_corner") val startingCorner: String,
    val version: String,
    @SerialName("enable_bidir_sync") val isBidirectionalSyncEnabled: Boolean,
    @SerialName("disable_pictures_from_gallery")
    val disableSelectingPicturesFromGallery: Boolean,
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
    val dimensions: List<SyncTrialDimensionAPIModel>,
    @SerialName("attribute_metas") val attributeMetas: List<AttributeMetaAPIModel>,
    @SerialName("attribute_choice_lists") val attributeChoiceLists: List<AttributeChoiceListAPIModel>,
    @SerialName("customer_dimensions") val customerDimensions: List<String>,
    val datasets: List<SyncTrialDatasetAPIModel>,
    @SerialName("dataset_dimension_metas") val datasetDimensionMetas: List<SyncTrialDatasetDimensionMetaAPIModel>,
    @SerialName("dimension_metas") val dimensionMetas: List<SyncTrialDimensionMetaAPIModel>,
    @SerialName("measurement_metas") val measurementMetas: List<SyncTrialBrameTorAPIModel>,
    @SerialName("measurement_types") val measurementTypes: List<SyncTrialMeasurementTypeAPIModel>,
    @SerialName("measurement_meta_pictures") val brameTorPictures: List<SyncTrialBrameTorPictureAPIModel>,
    @SerialName("measurement_choices") val measurementChoices: List<SyncTrialMeasurementChoiceAPIModel>,
    val sites: List<SyncTrialSiteAPIModel>,
    @SerialName("scheduled_visits") val scheduledVisits: List<SyncTrialScheduledVisitAPIModel>,
    @SerialName("scheduled_visit_observations") val scheduledVisitObservations: List<SyncTrialScheduledVisitObservationAPIModel>,
    val plots: List<@Serializable(with = SyncTrialPlotAPIModelSerializer::class) SyncTrialResponsePlotAPIModel>,
    val visits: List<SyncTrialVisitAPIModel>,
    val facts: List<@Serializable(with = SyncTrialResponseFactAPIModelSerializer::class) SyncTrialResponseFactAPIModel>,
    val extras: List<@Serializable(with = SyncTrialResponseExtraAPIModelSerializer::class) SyncTrialResponseExtraAPIModel>,
    @SerialName("staff_site_scheduled_visit_permissions")
    val permissions: List<SyncTrialSiteVisitPermissionAPIModel>,
    val partners: List<SyncDataResponsePartnerAPIModel>,
    @SerialName("organization_types") val organizationTypes: List<SyncTrialOrganizationTypeAPIModel>,
    @SerialName("customer_ids") val customerIds: List<Int>,
    @SerialName("trait_actions") val traitActions: List<@Serializable(with = TraitActionSerializer::class) TraitActionAPIModel>?,
    val treatments: List<SyncTrialTreatmentAPIModel>,
    @SerialName("trial_documents") val trialDocuments: List<SyncTrialDocumentAPIModel>,
    @SerialName("enforce_reason_for_editing_observations") val shouldAskForChangeReason: Boolean,
    @SerialName("warn_missing_observations") val shouldShowWarningForMissingMeasurements: Boolean = false
)
