/*
 * Builds a PlotModel from a synced plot, always marked SYNCED, with the dataset id given by the
 * caller. Each entry dimension is rewritten through the caller's lookup from dimension meta id to
 * internal order.
 */
package app.models

import app.syncdata.SyncDataPlotModel

fun SyncDataPlotModel.toPlotModel(datasetId: Int, dimensionMetaIdToInternalOrder: Map<String, Int>): PlotModel {
    // rangePosition becomes rowPosition, a null hasCustomName or isCustomerPlot becomes false, and
    // treatmentId becomes a string or stays null.
    return PlotModel(
            id = id,
            name = name,
            number = number,
            length = length,
            columnPosition = columnPosition,
            rowPosition = rangePosition,
            state = SyncState.SYNCED,
            hasCustomName = hasCustomName ?: false,
            isCustomerPlot = isCustomerPlot ?: false,
            isDeleted = isDeleted,
            historyId = historyId,
            referenceDimensionId = referenceDimensionId,
            treatmentId = treatmentId?.toString(),
            dimensions = dimensions.map {
                it.toInternalOrderDimension(dimensionMetaIdToInternalOrder)
            },
            trialId = trialId.toInt(),
            datasetId = datasetId)
}
