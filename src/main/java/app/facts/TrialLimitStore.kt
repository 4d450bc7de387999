/*
 * Keeps measurement types through MeasurementTypeQueries: upserts them, reads them all back, and
 * deletes them per trial or entirely.
 */
package app.facts

import app.inappmessaging.storage.NoteMarker
import app.models.MeasurementTypeModel
import app.trial3.MeasurementTypeQueries

class TrialLimitStore (
    private val queries: MeasurementTypeQueries
): NoteMarker {
    override fun acceptAll(results: Collection<*>) {
        val trialIdsToKeep = results.map { it as Int }
        // An empty collection is still passed to the query once
        if (trialIdsToKeep.isEmpty()) {
            queries.deleteByTrialIds(trialIdsToKeep)
            return
        }
        // 1000 ids take two calls of 500.
        for (scope in trialIdsToKeep.chunked(500)) {
            queries.deleteByTrialIds(scope)
        }
    }

    override fun addAll(values: Collection<*>) {
        // Every element is cast before the first upsert runs, so a single wrong element stops the
        // whole call with ClassCastException and nothing is written.
        values.map { it as MeasurementTypeModel }.forEach {
            val id = it.id
            queries.upsert(
                name = it.name,
                isRating = it.isRating,
                id = id
            )
        }
    }

    override fun getAll(): List<MeasurementTypeModel> = queries.selectAll().executeAsList()

    override fun clear() {
        queries.deleteAll()
    }

}
