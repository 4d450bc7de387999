package dimension

import app.cash.sqldelight.Transacter
import app.models.DimensionModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class PlotDimensionCreator(private val transacter: Transacter,
                           private val dimensionCreationHelper: DimensionCreationHelper,
                           private val dispatcher: CoroutineDispatcher) : DimensionCreator {
  /**
   * Runs on the injected dispatcher, and the helper's dimension store and count update happen inside one
   * transacter.transaction block.
   */
  override suspend fun createDimension(dimension: DimensionModel, index: Int) = withContext(dispatcher) {
                       transacter.transaction {
                            dimensionCreationHelper.addDimension(dimension, index)
                        }
                    }
}
