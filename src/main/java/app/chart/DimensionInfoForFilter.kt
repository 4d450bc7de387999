/*
 * Flat record joining one dimension meta, one dimension and its dataset, with ordering positions
 * for the dataset and for the meta.
 */
package app.chart

data class DimensionInfoForFilter(
    val dimensionMetaId: Int,
    val dimensionMetaName: String,
    val shouldBeUsedForPlot: Boolean,
    val isOptional: Boolean,
    val dimensionId: String,
    val dimensionName: String,
    val datasetId: Int,
    val datasetOrder: Int,
    val datasetDimensionMetaOrder: Int
)
