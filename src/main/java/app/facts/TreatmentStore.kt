/*
 * Stores trial documents through TrialDocumentQueries and converts rows with toTreatment on reads.
 * Rows are removed by clear, by the trial ids to keep, or by the given trial ids.
 */
package app.facts

import app.inappmessaging.storage.SessionMarker
import app.models.TrialDocumentModel
import app.trial3.TrialDocumentQueries

class TreatmentStore(private val queries: TrialDocumentQueries) : SessionMarker {

    override fun replaceAll(values: List<*>) {
        values as List<TrialDocumentModel>
        // Makes one insert per document, in list order.
        values.forEach { treatment ->
            queries.insert(
                id = treatment.id,
                mimeType = treatment.mimeType,
                fileName = treatment.filename,
                userFileName = treatment.userFilename,
                trialId = treatment.trialId
            )
        }
    }

    override fun clear() {
        queries.deleteAll()
    }

    override fun getAll():List<TrialDocumentModel> {
        return queries.selectAll()
            .executeAsList()
            .map { it.toTreatment() }
    }

    override fun acceptAll(trialIdsToKeep: Collection<*>) {
        trialIdsToKeep as Collection<Int>
        // An empty set makes one call; otherwise the ids go in chunks of at most 500, so 750 ids
        // give calls of 500 and 250.
        if (trialIdsToKeep.isEmpty()) {
            queries.deleteForTrials(trialIdsToKeep)
        } else {
            trialIdsToKeep.chunked(500).forEach { chunk ->
                queries.deleteForTrials(chunk)
            }
        }
    }

    override fun deleteByTrialIds(trialIds: List<Int>) {
        queries.deleteInTrials(trialIds)
    }
}
