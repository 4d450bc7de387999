/*
 * Stores attribute metadata through AttributeMetaQueries. Its select rows are already
 * AttributeMetaModel, so getAll needs no mapping. Rows are removed by clear or by the trial ids to
 * keep.
 */
package app.facts

import app.inappmessaging.storage.ItemMarker
import app.models.AttributeMetaModel
import app.trial3.AttributeMetaQueries

class ValueStore(private val queries: AttributeMetaQueries) : ItemMarker {

    override fun addAll(values: Collection<*>) {
        // Every element is cast to AttributeMetaModel before the first upsert, so an element of
        // another type throws before anything is written.
        values.map { it as AttributeMetaModel }.forEach { meta ->
            queries.upsert(
                name = meta.name,
                code = meta.code,
                internalOrder = meta.internalOrder,
                type = meta.type,
                dimensionMetaId = meta.dimensionMetaId,
                choiceListId = meta.choiceListId,
                id = meta.id
            )
        }
    }

    override fun getAll(): List<AttributeMetaModel> = queries.selectAll().executeAsList()

    override fun clear() {
        queries.deleteAll()
    }

    override fun acceptAll(results: Collection<*>) {
        val trialIdsToKeep = results.map { it as Int }
        // An empty set makes one call; otherwise the ids go in chunks of at most 500.
        if (trialIdsToKeep.isEmpty()) {
            queries.deleteOrphaned(trialIdsToKeep)
        } else {
            trialIdsToKeep.chunked(500).forEach { chunk ->
                queries.deleteOrphaned(chunk)
            }
        }
    }
}
