/*
 * Implements StringLookup by creating a dimension record. It writes the dimension through
 * updateSync, links it to a crop through replaceAll when the meta marks a crop variety, records it
 * through updateCount, and returns the generated id.
 */
package app.plot

import app.core.IdGenerator
import app.dataset.dimension.DimensionMetaInfo
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.SyncDao
import app.inappmessaging.storage.WriteMarker
import app.models.CropVarietyModel

class DimensionCreator(
    private val dimensionStore: SyncDao,
    private val cropVarietyStore: WriteMarker,
    private val datasetDimensionMetaStore: CounterDao,
    private val uuidProvider: IdGenerator,
) : StringLookup {
    override fun lookup(
        name: String,
        dimensionMeta: DimensionMetaInfo,
        cropId: String,
        count: Int,
    ): String {
        // Dashes are stripped from the generated id, and this one id is used for all three writes
        // and is also the return value.
        val dimensionId = uuidProvider.newUuid().replace("-", "")

        dimensionStore.updateSync(
            dimensionId,
            name,
            dimensionMeta.idValue.toInt(),
        )

        // Only crop-variety metas get a crop link, which pairs cropId with the new id as
        // varietyId.
        if (dimensionMeta.isCropVariety) {
            cropVarietyStore.replaceAll(
                listOf(
                    CropVarietyModel(
                        cropId = cropId,
                        varietyId = dimensionId,
                    ),
                ),
            )
        }

        datasetDimensionMetaStore.updateCount(
            count,
            dimensionId,
            dimensionMeta.idValue.toInt(),
        )

        return dimensionId
    }
}
