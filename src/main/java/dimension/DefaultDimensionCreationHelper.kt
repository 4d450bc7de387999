package dimension

import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.SyncDao
import app.models.DimensionModel

class DefaultDimensionCreationHelper(private val dimensionStore: SyncDao,
                             private val datasetDimensionMetaStore: CounterDao) : DimensionCreationHelper {
  /**
   * The shown creators call this inside a transaction, so storing the dimension and the count update are grouped
   * with their other writes.
   */
  override fun addDimension(dimension: DimensionModel, index: Int) {
                dimensionStore.addAll(listOf(dimension))
                datasetDimensionMetaStore.updateCounts(index, dimension.dimensionMetaId, dimension.id)
            }
}
