/*
 * Backs ReceiptMarker with the unit system table: reads map rows through toChange, addAll upserts
 * each model, and acceptAll prunes by trial id in chunks of 500.
 */
package app.facts

import app.inappmessaging.storage.ReceiptMarker
import app.models.UnitSystemModel
import app.trial3.UnitSystemQueries

class PendingChangeRepository(
    private val queries: UnitSystemQueries,
) : ReceiptMarker {
    override fun getAll(): List<UnitSystemModel> {
        return queries.selectAll().executeAsList().map { it.toChange() }
    }

    /**
     * name is passed before id, matching the order insertOrUpdate expects.
     */
    override fun addAll(values: Collection<*>) {
        // The cast checks only the collection; a wrong element type fails when its fields are read
        // in the loop.
        values as Collection<UnitSystemModel>
        values.forEach { value ->
            queries.insertOrUpdate(
                value.name,
                value.id,
            )
        }
    }

    override fun clear() {
        queries.deleteAll()
    }

    override fun acceptAll(trialIdsToKeep: Collection<*>) {
        trialIdsToKeep as Collection<Int>
        // An empty list still reaches the query once instead of being skipped.
        if (trialIdsToKeep.isEmpty()) {
            queries.deleteUnusedUnitSystems(trialIdsToKeep)
            return
        }
        // Ids are passed in chunks of 500.
        trialIdsToKeep
            .chunked(500)
            .forEach { ids ->
                queries.deleteUnusedUnitSystems(ids)
            }
    }
}
