package app.facts

import app.inappmessaging.storage.NoteMarker
import app.models.MeasurementTypeModel
import app.trial3.MeasurementTypeQueries

class TrialLimitStore (
    private val queries: MeasurementTypeQueries
): NoteMarker<Int, MeasurementTypeModel> {
    /**
     * Each delete call gets at most 500 ids. For example, 501 ids mean two calls.
     */
    override fun acceptAll(trialIdsToKeep: Collection<Int>) {
        // An empty collection is still passed to the query once
        if (trialIdsToKeep.isEmpty()) {
            queries.deleteByTrialIds(trialIdsToKeep)
            return
        }
        for (scope in trialIdsToKeep.chunked(500)) {
            queries.deleteByTrialIds(scope)
        }
    }

    override fun addAll(values: Collection<MeasurementTypeModel>) {
        values.forEach {
            val id = it.id
            // The model's name is written to the unit_id column.
            queries.upsert(
                unit_id = it.name,
                is_rating = it.isRating,
                id = id
            )
        }
    }

}
