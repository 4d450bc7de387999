/*
 * Converts API dimension references into EntryDimensionModel values, using per-dataset maps
 * between dimension meta ids and internal order positions. A missing lookup throws
 * IllegalArgumentException instead of producing a partial model.
 */
package app.models

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import networking.models.response.ApiDimensionId

/**
 * The meta id selects the internal order. For example, dimensionId 12 with the map {12 to 3}
 * passes 3 as the first argument and 12 as dimensionMetaId.
 */
fun ApiDimensionId.toInternalOrderDimension(dimensionMetaIdToInternalOrder: Map<Int, Int>): EntryDimensionModel =
    EntryDimensionModel(
        dimensionMetaIdToInternalOrder[dimensionId] ?: throw IllegalArgumentException("Required value was null."),
        dimensionMetaId = dimensionId,
        dimensionId = dimensionElementId,
    )

/**
 * Reverse lookup by order; throws if missing, and dimensionId!! throws when dimensionId is null.
 */
fun FactDimensionEntryAPIModel.toIdDimension(dimensionMetaInternalOrderToIdPerDataset: Map<Int, Int>): EntryDimensionModel =
    EntryDimensionModel(
        order,
        dimensionMetaInternalOrderToIdPerDataset[order] ?: throw IllegalArgumentException("Required value was null."),
        dimensionId!!,
    )
