/*
 * Presents a dataset-dimension record and its dimension metadata together through the
 * DatasetDimensionMeta2 interface. Each property is read live from the wrapped objects on every
 * access instead of being copied at construction.
 */
package app.dataset.dimension

import app.models.DatasetDimensionMetaModel as DatasetDimensionMeta
import app.models.DimensionMetaModel

class DatasetDimensionMetaPair(
    private val datasetDimensionMeta: DatasetDimensionMeta,
    private val dimensionMeta: DimensionMetaModel,
) : DatasetDimensionMeta2 {
    /**
     * The id goes through toString, so an id of 42 is exposed as "42".
     */
    override val idValue: String
        get() = datasetDimensionMeta.id.toString()

    override val order: Int
        get() = datasetDimensionMeta.internalOrder

    /**
     * Returns the wrapped dimension model itself, with no conversion, as the DimensionMetaInfo.
     */
    override val dimensionMetaValue: DimensionMetaInfo
        get() = dimensionMeta

    override fun toString(): String {
        return "DatasetDimensionMetaAndDimensionMeta(datasetDimensionMeta=$datasetDimensionMeta, dimensionMeta=$dimensionMeta)"
    }

    override fun hashCode(): Int {
        var result = datasetDimensionMeta.hashCode()
        result = 31 * result + dimensionMeta.hashCode()
        return result
    }

    /**
     * Equality and hashCode both use exactly the two wrapped objects, so pairs built from equal
     * records match as map or set keys.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DatasetDimensionMetaPair) return false

        if (datasetDimensionMeta != other.datasetDimensionMeta) return false
        if (dimensionMeta != other.dimensionMeta) return false

        return true
    }
}
