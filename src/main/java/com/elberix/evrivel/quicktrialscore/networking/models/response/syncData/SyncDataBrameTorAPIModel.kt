package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import com.elberix.evrivel.quicktrialscore.models.BrameTorModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.toDerivedTraitModel

/**
 * Copies the sync model field by field. Both dimension meta IDs are converted with toString, and a
 * null ID stays null rather than becoming text. Derived trait lists are converted only when
 * present, so null passes through unchanged.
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
