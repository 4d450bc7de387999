/*
 * Pairs built grid data with the dataset details behind it, so any plot in the grid can be
 * labelled from that dataset's dimensions.
 */
package app.plot

import app.chart.DatasetWithDetails
import app.models.PlotModel

class DatasetGridPair(
    val data: GridData,
    private val datasetWithDetails: DatasetWithDetails
) {
    // Each mapping is (dataset dimension meta, dimension meta, dimension models)
    fun getPlotLabel(plot: PlotModel): String {
        // Dimensions whose meta is not in this dataset give null and are dropped from the label.
        val labels = plot.dimensions.mapNotNull { plotDimension ->
            val dimension =
                datasetWithDetails.datasetDimensionMetaToDimensionMetas.find {
                    it.second.id == plotDimension.dimensionMetaId
                } ?: return@mapNotNull null
            val limit = dimension.first.limits.find {
                it.dimensionId == plotDimension.dimensionId
            }
            // A non-blank limit override wins over the dimension's own name.
            if (limit != null && !limit.nameOverride.isNullOrBlank()) {
                return@mapNotNull limit.nameOverride
            }
            dimension.third.find { it.id == plotDimension.dimensionId }?.name
        }
        return labels.joinToString(", ")
    }
}
