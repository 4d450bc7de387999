package app.api.requests

/** Observation counts of a dataset for one scheduled-visit order (null: not visit bound). */
data class DatasetDimensionKey(
    val datasetId: Int,
    val dimensionInternalOrder: Int?,
)
