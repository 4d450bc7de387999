/*
 * Holds one trial record for syncing as an immutable kotlinx.serialization model. Its @SerialName
 * annotations map snake_case keys onto property names that often differ, such as crop to cropId,
 * template to isTemplate or name_slug to code. Decoding fills every property in one pass with no
 * validation and no shared state, and scheduledPlantingDate is read and written through
 * LocalDateSerializer.
 */
package app.syncdata

import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The class-level serial name replaces the default qualified class name in the descriptor, which
 * is the name written, for example, as a polymorphic type discriminator. Under default Json
 * settings a property without a default value must be present in the input even when nullable, so
 * only code and shouldShowWarningForMissingMeasurements may be left out, falling back to an empty
 * string and false.
 */
@Serializable
@SerialName("com.example.plotapp.plotappcore.networking.models.response.syncData.SyncDataTrialAPIModel")
data class SyncDataTrialAPIModel(
    val id: String,
    val name: String,
    @SerialName("name_slug")
    val code: String = "",
    val description: String,

    @SerialName("trial_type")
    val type: String?,
    @SerialName("crop")
    val cropId: String?,
    @SerialName("cultivation_type")
    val cultivationTypeId: String?,
    @SerialName("irrigation_type")
    val irrigationTypeId: String?,
    @SerialName("field_preparation_type")
    val fieldPreparationTypeId: String?,
    @SerialName("unit_system")
    val unitSystemId: String,

    val plants: Int?,
    @SerialName("space_between_rows")
    val spaceBetweenRows: Double?,
    @SerialName("space_inside_rows")
    val spaceInsideRows: Double?,
    @SerialName("square_meters_per_plot")
    val squareMetersPerPlot: Double?,
    @SerialName("rows_per_plot")
    val rowsPerPlot: Int?,
    val border: String,
    @SerialName("field_selection")
    val fieldSelection: String,

    @SerialName("plot_length")
    val plotLength: Double?,
    @SerialName("plot_width")
    val plotWidth: Double?,

    @SerialName("scheduled_planting_date")
    @Serializable(with = LocalDateSerializer::class)
    val scheduledPlantingDate: LocalDate?,

    val state: String,
    @SerialName("template")
    val isTemplate: Boolean,

    val version: String,

    @SerialName("permission_hash")
    val permissionHash: String,

    val stage: Int,
    @SerialName("stage_id")
    val stageId: String?,

    @SerialName("plot_design")
    val plotDesign: String,
    @SerialName("enable_bidir_sync")
    val isBidirectionalSyncEnabled: Boolean,
    @SerialName("enforce_reason_for_editing_observations")
    val shouldAskForChangeReason: Boolean,
    @SerialName("warn_missing_observations")
    val shouldShowWarningForMissingMeasurements: Boolean = false,
    @SerialName("disable_pictures_from_gallery")
    val disableSelectingPicturesFromGallery: Boolean,
    @SerialName("required_location_accuracy")
    val requiredLocationAccuracy: Int,
    @SerialName("warn_location_accuracy")
    val shouldShowLocationAccuracyWarning: Boolean,
    @SerialName("walk_order")
    val walkingOrder: String,
    @SerialName("starting_corner")
    val startingCorner: String,

    @SerialName("custom_plot_numbers")
    val hasCustomPlotNumbers: Boolean,
    @SerialName("manual_allow_create_dimension")
    val shouldAllowCreateDimension: Boolean,

    @SerialName("can_edit")
    val canEdit: Boolean,
    @SerialName("skip_dimension_selection")
    val shouldSkipDimensionSelection: Boolean,

    @SerialName("customer_dimensions")
    val customerDimensions: List<String>,
)
