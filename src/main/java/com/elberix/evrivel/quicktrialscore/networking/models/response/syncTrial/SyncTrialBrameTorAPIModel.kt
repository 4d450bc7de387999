/*
 * Decodes one record of a trial sync response from JSON with kotlinx.serialization and turns it
 * into the app's BrameTorModel. The data class mirrors the wire format: @SerialName binds
 * snake_case keys such as dataset_id to Kotlin properties, and properties without the annotation
 * use their own name as the key. The nested validation and syntax-tree objects are decoded by
 * their own serializable types. The extension function then reads the decoded object and builds
 * the core model, so a field added here reaches BrameTorModel only if it is also passed in that
 * constructor call.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import com.elberix.evrivel.quicktrialscore.networking.models.response.AbstractSyntaxTreeAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.BrameTorValidationAPIModel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import com.elberix.evrivel.quicktrialscore.models.BrameTorModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.toDerivedTraitModel

/**
 * No property has a default value, so under the default Json configuration every key must be
 * present. The Int? ids and both syntax-tree fields accept an explicit JSON null. A null or
 * missing value for any other field, including the lists and validation, makes decoding fail.
 */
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

/**
 * Converts a synced measurement meta to the core model. Numeric ids become strings, and nullable
 * ids stay null rather than becoming "null". Derived traits and their units are converted only
 * when present. Other fields are copied as they are.
 */
internal fun SyncTrialBrameTorAPIModel.toBrameTorModel(): BrameTorModel {
    /**
     * Arguments are passed by name, so their order here need not match the constructor. For
     * example, JSON with id 42, dimension_meta_id 7, unit_id null and ast null yields id "42",
     * dimensionMetaId "7", unitId null, and derivedTraitFormula null without calling
     * toDerivedTraitModel.
     */
    return BrameTorModel(
        id = this.id.toString(),
        code = this.code,
        datasetId = this.datasetId.toString(),
        name = this.name,
        order = this.order,
        internalOrder = this.internalOrder,
        type = this.type,
        unitId = this.unitId?.toString(),
        measurementTypeId = this.measurementTypeId?.toString(),
        datasetDimensionMetaId = this.datasetDimensionMetaId?.toString(),
        helpText = this.help,
        dimensionMetaId = this.dimensionMetaId?.toString(),
        limitTo = this.dimensionsToSelect,
        allowCreateDimension = this.shouldAllowCreatingDimension,
        autoFill = this.shouldAutoFill,
        useForPlantingDate = this.shouldUseForPlantingDate,
        disableGpsPrecisionCheck = this.isLocationPrecisionCheckDisabled,
        derived = this.isDerived,
        derivedTraitFormula = this.derivedTraits?.toDerivedTraitModel(),
        derivedTraitUnit = this.derivedTraitUnits?.toDerivedTraitModel()
    )
}
