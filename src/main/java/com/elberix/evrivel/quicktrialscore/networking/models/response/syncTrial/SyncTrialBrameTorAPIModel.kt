package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import com.elberix.evrivel.quicktrialscore.networking.models.response.AbstractSyntaxTreeAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.BrameTorValidationAPIModel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncTrialBrameTorAPIModel(
    val id: Int,
    val name: String,
    val code: String,
    @SerialName("dataset_id")
    val datasetId: Int,
    val order: Int,
    @SerialName("internal_order")
    val internalOrder: Int,
    @SerialName("dimension_meta_id")
    val dimensionMetaId: Int?,
    @SerialName("dataset_dimension_meta_id")
    val datasetDimensionMetaId: Int?,
    @SerialName("help_text")
    val help: String,
    val type: String,
    @SerialName("unit_id")
    val unitId: Int?,
    @SerialName("measurement_type_id")
    val measurementTypeId: Int?,
    @SerialName("allow_create_dimension")
    val shouldAllowCreatingDimension: Boolean,
    @SerialName("auto_fill")
    val shouldAutoFill: Boolean,
    @SerialName("use_for_planting_date")
    val shouldUseForPlantingDate: Boolean,
    @SerialName("disable_gps_precision_check")
    val isLocationPrecisionCheckDisabled: Boolean,
    @SerialName("derived")
    val isDerived: Boolean,
    @SerialName("limit_to")
    val dimensionsToSelect: List<String>,
    @SerialName("validation")
    val validation: BrameTorValidationAPIModel,
    @SerialName("ast")
    val derivedTraits: AbstractSyntaxTreeAPIModel?,
    @SerialName("unit_ast")
    val derivedTraitUnits: AbstractSyntaxTreeAPIModel?,
    @SerialName("trial_limit_to")
    val trialLimitTos: List<String>,
)
