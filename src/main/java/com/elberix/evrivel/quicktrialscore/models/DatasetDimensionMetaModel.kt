/*
 * Links a dataset to a dimension meta, with ordering and a plot-use flag.
 */
package com.elberix.evrivel.quicktrialscore.models

data class DatasetDimensionMetaModel(
    val id: String,
    val datasetId: String,
    val dimensionMetaId: String,
    val internalOrder: Int,
    val order: Int,
    val useForPlot: Boolean,
)
