/*
 * Converts decoded sync measurement records into domain models. A choice becomes a
 * MeasurementChoiceModel. A SyncTrialBrameTorAPIModel becomes a BrameTorModel: its nested
 * validation block is flattened into plain fields, its optional derived-trait parts are mapped
 * only when present, and its list of dimension ids is turned into ordered limit records.
 */
package sync.trial

import app.models.MeasurementChoiceModel
import app.models.DerivedTraitModel
import app.models.BrameTorLimitModel
import app.models.BrameTorModel
import app.models.MeasurementType2
import networking.models.response.toDomainModel

fun SyncTrialMeasurementChoiceAPIModel.toMeasurementChoice() = MeasurementChoiceModel(
    id = id,
    name = name,
    value = value.toDouble(),
    filename = fileName,
    fileUrl = fileURL,
    isDeleted = isDeleted,
    measurementTypeId = measurementTypeId
)

// Maps the decoded sync model to the domain measurement meta model.
fun SyncTrialBrameTorAPIModel.toTrialMeasurement(): BrameTorModel {
    // An unrecognised type value falls back to TEXT instead of failing the mapping.
    val measurementType = MeasurementType2.fromValue(type) ?: MeasurementType2.TEXT
    val isRequired = validation.isRequired
    val numberMin = validation.minimumValueForNumber
    val numberMax = validation.maximumValueForNumber
    val dateMin = validation.minimumValueForDate
    val dateMax = validation.maximumValueForDate
    val precisionDigits = validation.precision.maximumNumberOfDigits
    val precisionDecimals = validation.precision.maximumDecimalPoint
    // Each derived-trait part is converted only when it is present and stays null otherwise.
    val derivedTraitFormula: DerivedTraitModel? = derivedTraits?.let { it.toDomainModel() }
    val derivedTraitUnit: DerivedTraitModel? = derivedTraitUnits?.let { it.toDomainModel() }
    // The list position becomes the order, so ids [7, 3] yield limits with order 0 and 1, each
    // tagged with this record's id.
    val limits = dimensionsToSelect.mapIndexed { index, dimensionId ->
        BrameTorLimitModel(
            brameTorId = id,
            dimensionId = dimensionId,
            order = index,
        )
    }

    // shouldBeCalculated is true exactly when derivedTraits was sent, regardless of isDerived.
    return BrameTorModel(
        id = id,
        name = name,
        code = code,
        order = order,
        internalOrder = internalOrder,
        type = measurementType,
        isRequired = isRequired,
        numberMinValue = numberMin,
        numberMaxValue = numberMax,
        dateMinValue = dateMin,
        dateMaxValue = dateMax,
        precisionDigits = precisionDigits,
        precisionDecimals = precisionDecimals,
        helpText = help,
        shouldBeUsedForPlantingDate = shouldUseForPlantingDate,
        isLocationPrecisionCheckDisabled = isLocationPrecisionCheckDisabled,
        shouldAutoFill = shouldAutoFill,
        shouldAllowCreatingDimension = shouldAllowCreatingDimension,
        isDerived = isDerived,
        shouldBeCalculated = derivedTraits != null,
        derivedTraitFormula = derivedTraitFormula,
        derivedTraitUnit = derivedTraitUnit,
        datasetId = datasetId,
        unitId = unitId,
        measurementTypeId = measurementTypeId,
        datasetDimensionMetaId = datasetDimensionMetaId,
        dimensionMetaId = dimensionMetaId,
        dimensionsToSelect = limits,
        trialLimits = trialLimitTos,
    )
}
