package dimension

import app.models.DimensionModel

/**
 * Stores a dimension the user created and links it at the given index (PlotDimensionCreator).
 */
interface DimensionCreator {
    suspend fun createDimension(dimension: DimensionModel, index: Int)
}
