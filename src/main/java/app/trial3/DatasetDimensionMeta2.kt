/*
 * Holds one dataset-dimension metadata row with value semantics: equality and hashing cover all
 * nine fields, and toString lists each of them. The nested adapter carries Int-to-Long column
 * converters for the id, the two order values and the dataset and dimension-meta references, which
 * are the columns a database layer converts when reading or writing this row.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

class DatasetDimensionMeta2(
  val id: Int,
  val order: Int,
  val internalOrder: Int,
  val visibility: String,
  val isRequired: Boolean,
  val shouldBeUsedForPlot: Boolean,
  val shouldAllowCreation: Boolean,
  val datasetId: Int,
  val dimensionMetaId: Int
    ) {
  override fun toString(): String =
    "DatasetDimensionMeta(id=$id, order=$order, internalOrder=$internalOrder, visibility=$visibility" +
      ", isRequired=$isRequired, shouldBeUsedForPlot=$shouldBeUsedForPlot" +
      ", shouldAllowCreation=$shouldAllowCreation, datasetId=$datasetId, dimensionMetaId=$dimensionMetaId)"

    /**
     * Two instances are equal only when every field matches, with the visibility string compared
     * by content.
     */
    override fun equals(other: Any?): Boolean =
        other is DatasetDimensionMeta2 &&
            this.id == other.id &&
            this.order == other.order &&
            this.internalOrder == other.internalOrder &&
            this.visibility == other.visibility &&
            this.isRequired == other.isRequired &&
            this.shouldBeUsedForPlot == other.shouldBeUsedForPlot &&
            this.shouldAllowCreation == other.shouldAllowCreation &&
            this.datasetId == other.datasetId &&
            this.dimensionMetaId == other.dimensionMetaId

    /**
     * Folds the fields in declaration order as result = 31 * result + field, so equal objects hash
     * alike; for id 1 and order 2 the first two steps give 31 * 1 + 2 = 33, and Int overflow
     * simply wraps.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + order
        result = 31 * result + internalOrder
        result = 31 * result + visibility.hashCode()
        result = 31 * result + isRequired.hashCode()
        result = 31 * result + shouldBeUsedForPlot.hashCode()
        result = 31 * result + shouldAllowCreation.hashCode()
        result = 31 * result + datasetId
        result = 31 * result + dimensionMetaId
        return result
    }

  class DatasetDimensionMetaAdapter(
        val idAdapter: ColumnAdapter<Int, Long>,
        val orderAdapter: ColumnAdapter<Int, Long>,
        val internalOrderAdapter: ColumnAdapter<Int, Long>,
        val datasetIdAdapter: ColumnAdapter<Int, Long>,
        val dimensionMetaIdAdapter: ColumnAdapter<Int, Long>
    )
}
