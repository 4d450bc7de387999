/*
 * Creates a measurement dimension by running the shared creation helper and then a group update
 * for the same index, dimension meta id and dimension id. Both happen inside one SQLDelight
 * transaction on the injected dispatcher. The helper stores the dimension and updates the counts,
 * and the group store then links the dimension under its dimension meta. createDimension is a
 * suspend function, so callers must invoke it from a coroutine.
 */
package dimension

import app.cash.sqldelight.Transacter
import app.inappmessaging.storage.GroupDao
import app.models.DimensionModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class DefaultMeasurementDimensionCreator(private val transacter: Transacter,
                                 private val dimensionCreationHelper: DimensionCreationHelper,
                                 private val brameTorStore: GroupDao,
                                 private val dispatcher: CoroutineDispatcher) : MeasurementDimensionCreator {
  override suspend fun createDimension(dimension: DimensionModel, index: Int) = withContext(dispatcher) {
                                       transacter.transaction {
                                            // If the helper throws, the transaction rolls back and
                                            // the group update below never runs.
                                            dimensionCreationHelper.addDimension(dimension, index)
                                            // Runs in the same transaction block as the helper's
                                            // writes, so the stored dimension, counts and group
                                            // for this index are written together.
                                            brameTorStore.updateGroup(
                                                index,
                                                dimension.dimensionMetaId,
                                                dimension.id
                                            )
                                        }
                                    }
}
