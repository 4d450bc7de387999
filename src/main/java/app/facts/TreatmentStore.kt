package app.facts

import app.inappmessaging.storage.SessionMarker
import app.models.TrialDocumentModel
import app.trial3.TrialDocumentQueries

class TreatmentStore(private val queries: TrialDocumentQueries) : SessionMarker {

    /**
     * One row per document, keyed by trialDocumentId; no rows are removed first.
     */
    override fun replaceAll(values: List<TrialDocumentModel>) {
        values.forEach { treatment ->
            queries.insert(
                trialDocumentId = treatment.trialDocumentId,
                mimeType = treatment.mimeType,
                filename = treatment.filename,
                userFilename = treatment.userFilename,
                trialId = treatment.trialId
            )
        }
    }

    override fun getAll():List<TrialDocumentModel> {
        return queries.selectAll()
            .executeAsList()
            .map { it.toTreatment() }
    }

    /**
     * The empty list still reaches the delete once; otherwise at most 500 ids go to each call.
     */
    override fun acceptAll(trialIdsToKeep: Collection<Int>) {
        if (trialIdsToKeep.isEmpty()) {
            queries.deleteForTrials(trialIdsToKeep)
        } else {
            trialIdsToKeep.chunked(500).forEach { chunk ->
                queries.deleteForTrials(chunk)
            }
        }
    }
}
