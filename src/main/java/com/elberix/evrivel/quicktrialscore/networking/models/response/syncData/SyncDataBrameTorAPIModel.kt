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
        help = help,
        dimensionMetaId = dimensionMetaId?.toString(),
        dimensionsToSelect = dimensionsToSelect,
        shouldAllowCreatingDimension = shouldAllowCreatingDimension,
        shouldAutoFill = shouldAutoFill,
        shouldUseForPlantingDate = shouldUseForPlantingDate,
        shouldDisableGPSPrecisionCheck = shouldDisableGPSPrecisionCheck,
        isDerived = isDerived,
        derivedTraits = derivedTraits?.toDerivedTraitModel(),
        derivedTraitUnits = derivedTraitUnits?.toDerivedTraitModel(),
    )
