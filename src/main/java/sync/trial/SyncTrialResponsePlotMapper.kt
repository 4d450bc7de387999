/*
 * Converts a plot decoded from a trial sync response into the app's PlotModel and marks it SYNCED.
 */
package sync.trial

import app.models.toInternalOrderDimension
import app.models.PlotModel
import app.models.SyncState

/**
 * Each dimension is resolved through toInternalOrderDimension with dimensionMetaIdToInternalOrder,
 * and the caller supplies datasetId because the API model has none.
 */
fun SyncTrialResponsePlotAPIModel.toPlotModel(
    dimensionMetaIdToInternalOrder: Map<Int, Int>,
    datasetId: Int
): PlotModel {
    // Several fields are renamed: rangePosition becomes rowPosition and isCreatedOnDevice becomes
    // isCustomerPlot; treatmentId 7 becomes "7", and a null treatmentId stays null.
    return PlotModel(
        id = id,
        name = name,
        number = number,
        length = length,
        columnPosition = columnPosition,
        rowPosition = rangePosition,
        state = SyncState.SYNCED,
        hasCustomName = hasCustomName,
        isCustomerPlot = isCreatedOnDevice,
        isDeleted = isDeleted,
        historyId = historyId,
        referenceDimensionId = referenceDimensionId,
        treatmentId = treatmentId?.toString(),
        dimensions = dimensions.map { dimension ->
            dimension.toInternalOrderDimension(dimensionMetaIdToInternalOrder)
        },
        trialId = trialId,
        datasetId = datasetId
    )
}
