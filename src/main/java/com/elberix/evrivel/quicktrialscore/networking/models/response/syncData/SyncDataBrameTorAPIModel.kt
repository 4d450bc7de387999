/*
 * Decodes one BrameTor record from a sync response and maps it onto the app's BrameTorModel.
 * kotlinx.serialization binds the snake_case JSON keys to properties through SerialName. The
 * extension function then copies the values across one by one. Along the way it renames the
 * boolean flags, turns the two nullable integer dimension ids into strings, and converts the
 * optional syntax trees with toDerivedTraitModel.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import com.elberix.evrivel.quicktrialscore.models.BrameTorModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.toDerivedTraitModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.AbstractSyntaxTreeAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.BrameTorValidationAPIModel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The safe-call toString keeps a missing dimension id as null rather than the text "null", while a
 * value such as 42 becomes "42". A null ast or unit_ast likewise yields a null derived formula or
 * unit instead of calling the converter.
 */
fun SyncDataBrameTorAPIModel.toBrameTorModel(): BrameTorModel =
    BrameTorModel(
        id = id,
        code = code,
        datasetId = datasetId,
        name = name,
        order = order,
        internalOrder = internalOrder,
        type = type,
        unitId = unitId,
        measurementTypeId = measurementTypeId,
        datasetDimensionMetaId = datasetDimensionMetaId?.toString(),
        helpText = help,
        dimensionMetaId = dimensionMetaId?.toString(),
        limitTo = dimensionsToSelect,
        allowCreateDimension = shouldAllowCreatingDimension,
        autoFill = shouldAutoFill,
        useForPlantingDate = shouldUseForPlantingDate,
        disableGpsPrecisionCheck = shouldDisableGPSPrecisionCheck,
        derived = isDerived,
        derivedTraitFormula = derivedTraits?.toDerivedTraitModel(),
        derivedTraitUnit = derivedTraitUnits?.toDerivedTraitModel(),
    )

/**
 * Under default Json settings, decoding fails if any key is absent, except
 * disable_gps_precision_check, which falls back to false. Nullable fields accept an explicit JSON
 * null.
 */
@Serializable
data class SyncDataBrameTorAPIModel(

    val id: String,
    val name: String,
    val code: String,

    @SerialName("dataset_id")
    val datasetId: String,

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

    @SerialName("unit")
    val unitId: String?,

    @SerialName("measurement_type")
    val measurementTypeId: String?,

    @SerialName("allow_create_dimension")
    val shouldAllowCreatingDimension: Boolean,

    @SerialName("auto_fill")
    val shouldAutoFill: Boolean,

    @SerialName("use_for_planting_date")
    val shouldUseForPlantingDate: Boolean,

    @SerialName("disable_gps_precision_check")
    val shouldDisableGPSPrecisionCheck: Boolean = false,

    @SerialName("derived")
    val isDerived: Boolean,

    @SerialName("limit_to")
    val dimensionsToSelect: List<String>,

    val validation: BrameTorValidationAPIModel,

    @SerialName("ast")
    val derivedTraits: AbstractSyntaxTreeAPIModel?,

    @SerialName("unit_ast")
    val derivedTraitUnits: AbstractSyntaxTreeAPIModel?,

    @SerialName("trial_limit_to")
    val trialLimitTos: List<String>
)
