package app.facts

import app.inappmessaging.storage.ItemMarker
import app.models.AttributeMetaModel
import app.trial3.AttributeMetaQueries

class ValueStore(private val queries: AttributeMetaQueries) : ItemMarker {

    /**
     * code, type and dimensionMetaId are written as attributeCode, attributeType and
     * datasetDimensionId.
     */
    override fun addAll(values: Collection<AttributeMetaModel>) {
        values.forEach { meta ->
            queries.upsert(
                name = meta.name,
                attributeCode = meta.code,
                internalOrder = meta.internalOrder,
                attributeType = meta.type,
                datasetDimensionId = meta.dimensionMetaId,
                choiceListId = meta.choiceListId,
                id = meta.id
            )
        }
    }

    /**
     * The empty list still reaches the delete once, since chunked yields no chunks for it.
     */
    override fun acceptAll(trialIdsToKeep: Collection<Int>) {
        if (trialIdsToKeep.isEmpty()) {
            queries.deleteOrphaned(trialIdsToKeep)
        } else {
            trialIdsToKeep.chunked(500).forEach { chunk ->
                queries.deleteOrphaned(chunk)
            }
        }
    }
}
