package sync.trial

import app.models.DimensionMappers
import app.models.PlotModel
import app.models.SyncState

fun SyncTrialResponsePlotAPIModel.toPlotModel(
    dimensionMetaIdToInternalOrder: Map<String, Int>,
    datasetId: Int
): PlotModel {
    // Plots built from a server response are always marked SYNCED. A null treatmentId stays null;
    // otherwise 7 becomes "7". Each dimension is mapped through dimensionMetaIdToInternalOrder.
    return PlotModel(
        plotId = id,
        plotName = name,
        number = number,
        length = length,
        columnPosition = columnPosition,
        rangePosition = rangePosition,
        syncState = SyncState.SYNCED,
        hasCustomName = hasCustomName,
        isCreatedOnDevice = isCreatedOnDevice,
        isDeleted = isDeleted,
        historyId = historyId,
        referenceDimensionId = referenceDimensionId,
        treatmentId = treatmentId?.toString(),
        dimensions = dimensions.map { dimension ->
            DimensionMappers.toInternalOrderDimension(dimension, dimensionMetaIdToInternalOrder)
        },
        trialId = trialId,
        datasetId = datasetId
    )
}
