package app.dataset.dimension

/**
 * A dimension meta placed in a dataset: its id as text, its order in the dataset and the dimension
 * meta itself.
 */
interface DatasetDimensionMeta2 {
    val idValue: String
    val order: Int
    val dimensionMetaValue: DimensionMetaInfo
}
