/*
 * Holds one site's plot grid: its size, site and cell contents.
 */
package app.plot

import app.models.DatasetModel
import app.models.DimensionModel

data class SiteGridDataModel(
    private val dataset: DatasetModel,
    val site: DimensionModel?,
    val numberOfColumns: Int,
    val numberOfRows: Int,
    val plots: List<List<Any?>>,
)
