package app.mapping

import app.models.DatasetDimensionMetaModel
import app.models.DimensionMetaModel
import app.models.DimensionModel

/**
 * One dimension meta of a dataset: the dataset's own row for it (order, internal order, flags)
 * paired with the dimension meta it points at and, third, the dimension values the dataset store
 * gives for it (empty where a caller has none). Callers read it by name, as first/second/third, or
 * destructured.
 */
data class DatasetDimensionMetaMapping(
    val datasetDimensionMeta: DatasetDimensionMetaModel,
    val dimensionMeta: DimensionMetaModel,
    val dimensions: List<DimensionModel> = emptyList(),
) {
    val first: DatasetDimensionMetaModel
        get() = datasetDimensionMeta

    val second: DimensionMetaModel
        get() = dimensionMeta

    val third: List<DimensionModel>
        get() = dimensions
}
