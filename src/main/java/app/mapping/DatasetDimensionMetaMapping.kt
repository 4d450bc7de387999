package app.mapping

import app.models.DimensionMetaModel
import app.trial3.DatasetDimensionMeta2

/**
 * One dimension meta of a dataset: the dataset's own row for it (order, internal order, flags)
 * paired with the dimension meta it points at. Callers read it by name, as first/second, or
 * destructured.
 */
data class DatasetDimensionMetaMapping(
    val datasetDimensionMeta: DatasetDimensionMeta2,
    val dimensionMeta: DimensionMetaModel,
) {
    val first: DatasetDimensionMeta2
        get() = datasetDimensionMeta

    val second: DimensionMetaModel
        get() = dimensionMeta
}
