package app.models

import networking.models.response.ApiDimension
import networking.models.response.ApiDimensionId

/**
 * Throws IllegalArgumentException if dimensionId has no entry, so the map must cover every
 * dimension meta id.
 */
fun ApiDimensionId.toInternalOrderDimension(dimensionMetaIdToInternalOrder: Map<Int, Int>): EntryDimensionModel =
    EntryDimensionModel(
        dimensionMetaIdToInternalOrder[dimensionId] ?: throw IllegalArgumentException("Required value was null."),
        dimensionMetaId = dimensionId,
        dimensionId = dimensionElementId,
    )

/**
 * Reverse lookup by dimensionOrder; throws if missing, and name!! throws when name is null.
 */
fun ApiDimension.toIdDimension(dimensionMetaInternalOrderToIdPerDataset: Map<Int, Int>): EntryDimensionModel =
    EntryDimensionModel(
        dimensionOrder,
        dimensionMetaInternalOrderToIdPerDataset[dimensionOrder] ?: throw IllegalArgumentException("Required value was null."),
        name!!,
    )
