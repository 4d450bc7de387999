package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import com.elberix.evrivel.quicktrialscore.models.BrameTorModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.toDerivedTraitModel

/**
 * Converts a synced measurement meta to the core model. Numeric ids become strings, and nullable
 * ids stay null rather than becoming "null". Derived traits and their units are converted only
 * when present. Other fields are copied as they are.
 */
internal fun SyncTrialBrameTorAPIModel.toBrameTorModel(): BrameTorModel {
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
        help = this.help,
        dimensionMetaId = this.dimensionMetaId?.toString(),
        dimensionsToSelect = this.dimensionsToSelect,
        shouldAllowCreatingDimension = this.shouldAllowCreatingDimension,
        shouldAutoFill = this.shouldAutoFill,
        shouldUseForPlantingDate = this.shouldUseForPlantingDate,
        isLocationPrecisionCheckDisabled = this.isLocationPrecisionCheckDisabled,
        isDerived = this.isDerived,
        derivedTraits = this.derivedTraits?.toDerivedTraitModel(),
        derivedTraitUnits = this.derivedTraitUnits?.toDerivedTraitModel()
    )
}
