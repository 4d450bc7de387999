package dimension

import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.SyncDao
import app.models.DimensionModel

class DefaultDimensionCreationHelper(private val dimensionStore: SyncDao,
                             private val datasetDimensionMetaStore: CounterDao) : DimensionCreationHelper {
  /**
   * The shown creators call this inside a transaction, so storing the dimension and the count update are grouped
   * with their other writes. The dimension is linked to the trial's metas of its dimension meta: the plot or required
   * ones (updateCount, as the plot creators do) and the others that allow creation (updateCounts).
   */
  override fun addDimension(dimension: DimensionModel, index: Int) {
                dimensionStore.addAll(listOf(dimension))
                datasetDimensionMetaStore.updateCounts(index, dimension.dimensionMetaId, dimension.id)
                datasetDimensionMetaStore.updateCount(index, dimension.id, dimension.dimensionMetaId)
            }
}
