/*
 * Bundles the inputs for creating a plot and derives values from the first dataset pair whose
 * first id equals datasetDimensionMetaId; with no match, datasetName is empty and dimensionIndex
 * is 0.
 */
package app.plot

import app.chart.DatasetWithDetails
import app.models.DimensionModel
import app.models.PlotModel

data class CreatePlotData(
    val datasetWithDetails: DatasetWithDetails,
    val templatePlot: PlotModel,
    val datasetDimensionMetaId: Int,
    val dimensionOptions: List<DimensionModel>,
) {
    val templateDimension =
        datasetWithDetails.datasetDimensionMetaToDimensionMetas.firstOrNull {
            it.first.id == datasetDimensionMetaId
        }

    val datasetName = (templateDimension?.second?.name ?: "").lowercase()

    val dimensionIndex = templateDimension?.second?.id ?: 0

    val trialId = datasetWithDetails.dataset.trialId
}
