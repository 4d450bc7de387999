/*
 * Describes one trial record received as JSON, with each snake_case key bound to a Kotlin property
 * through @SerialName, so decoding goes through the generated kotlinx.serialization serializer.
 */
package sync.trial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import networking.models.response.AbstractSyntaxTreeAPIModel
import networking.models.response.BrameTorValidationAPIModel

/**
 * No property has a default, so under default Json settings every key must be present; the
 * nullable ones also accept JSON null. Kotlin names may differ from keys ("ast" becomes
 * derivedTraits), so renaming a property keeps the wire format, but editing a SerialName changes
 * it.
 */
@Serializable
data class SyncTrialBrameTorAPIModel(
    @SerialName("id") val id: Int,
    @SerialName("name") val name: String,
    @SerialName("code") val code: String,
    @SerialName("dataset_id") val datasetId: Int,
    @SerialName("order") val order: Int,
    @SerialName("internal_order") val internalOrder: Int,
    @SerialName("dimension_meta_id") val dimensionMetaId: Int?,
    @SerialName("dataset_dimension_meta_id") val datasetDimensionMetaId: Int?,
    @SerialName("help_text") val help: String,
    @SerialName("type") val type: String,
    @SerialName("unit_id") val unitId: Int?,
    @SerialName("measurement_type_id") val measurementTypeId: Int?,
    @SerialName("allow_create_dimension") val shouldAllowCreatingDimension: Boolean,
    @SerialName("auto_fill") val shouldAutoFill: Boolean,
    @SerialName("use_for_planting_date") val shouldUseForPlantingDate: Boolean,
    @SerialName("disable_gps_precision_check") val isLocationPrecisionCheckDisabled: Boolean,
    @SerialName("derived") val isDerived: Boolean,
    @SerialName("limit_to") val dimensionsToSelect: List<String>,
    @SerialName("validation") val validation: BrameTorValidationAPIModel,
    @SerialName("ast") val derivedTraits: AbstractSyntaxTreeAPIModel?,
    @SerialName("unit_ast") val derivedTraitUnits: AbstractSyntaxTreeAPIModel?,
    @SerialName("trial_limit_to") val trialLimitTos: List<String>,
)
