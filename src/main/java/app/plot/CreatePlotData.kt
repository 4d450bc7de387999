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
        datasetWithDetails.dimensionMetaMappings.firstOrNull {
            it.f().id == datasetDimensionMetaId
        }

    /**
     * Lowercased for embedding in messages. It is an empty string when no mapping matches.
     */
    val datasetName = (templateDimension?.g()?.name ?: "").lowercase()

    /**
     * Falls back to 0 when no mapping matches datasetDimensionMetaId.
     */
    val dimensionIndex = templateDimension?.g()?.id ?: 0

    val plotCount = datasetWithDetails.datasetSource.id
}
