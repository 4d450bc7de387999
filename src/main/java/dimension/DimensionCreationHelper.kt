package dimension

import app.models.DimensionModel

/**
 * The writes shared by the dimension creators (DefaultDimensionCreationHelper): stores the new
 * dimension and links it to the dataset dimension metas of the trial with the given id.
 */
interface DimensionCreationHelper {
    fun addDimension(dimension: DimensionModel, index: Int)
}
