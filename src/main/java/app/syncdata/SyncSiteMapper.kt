/*
 * Converts one synced measurement definition from its API shape into the domain BrameTorModel. Ids
 * pass through toInt and the validation block is flattened into separate fields. Dimension ids
 * become ordered limit entries, and derived-trait trees are converted only when present.
 */
package app.syncdata

import app.models.BrameTorLimitModel
import app.models.BrameTorModel
import app.models.MeasurementType
import networking.models.response.toDomainModel

/**
 * When fromValue returns null for the type, the type falls back to TEXT. A derived flag with no
 * derivedTraits gives isDerivedTrait true but isDerived false. Each dimensionsToSelect entry keeps
 * its list position as order, so two ids become limits with orders 0 and 1, each carrying this
 * definition's id.
 */
fun SyncDataBrameTorApiModel.toSiteModel(): BrameTorModel =
    BrameTorModel(
        id = id.toInt(),
        name = name,
        code = code,
        order = order,
        internalOrder = internalOrder,
        type = MeasurementType.fromValue(type) ?: MeasurementType.TEXT,
        isRequired = validation.isRequired,
        numericalMinimumValue = validation.numberMinValue,
        numericalMaximumValue = validation.numberMaxValue,
        minimumDate = validation.dateMinValue,
        maximumDate = validation.dateMaxValue,
        precisionDigits = validation.precision.digits,
        precisionDecimals = validation.precision.decimals,
        description = help,
        isMainDate = shouldUseForPlantingDate,
        shouldDisableGPSPrecisionCheck = shouldDisableGPSPrecisionCheck,
        shouldAutoFill = shouldAutoFill,
        shouldAllowCreatingDimension = shouldAllowCreatingDimension,
        isDerivedTrait = isDerived,
        // Only treated as derived when a derivation tree is actually present
        isDerived = isDerived && derivedTraits != null,
        derivedTraits = derivedTraits?.toDomainModel(),
        derivedTraitUnits = derivedTraitUnits?.toDomainModel(),
        datasetId = datasetId.toInt(),
        unitId = unitId?.toInt(),
        measurementTypeRefId = measurementTypeId?.toInt(),
        datasetDimensionId = datasetDimensionMetaId,
        dimensionId = dimensionMetaId,
        dimensionTypesToSelect = dimensionsToSelect.mapIndexed { index, dimensionId ->
            BrameTorLimitModel(
                brameTorId = id.toInt(),
                dimensionTypeId = dimensionId,
                order = index
            )
        },
        limitsToTrials = trialLimitTos
    )
