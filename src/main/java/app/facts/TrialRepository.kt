/*
 * Reads and writes measurement choice rows through the generated MeasurementChoiceQueries and
 * keeps no state of its own; upserts run one statement per element, and the keep-list cleanup
 * sends ids in slices of at most 500.
 */
package app.facts

import app.download.GenericFileModel
import app.inappmessaging.storage.ItemReader
import app.models.MeasurementChoiceModel
import app.trial3.MeasurementChoiceQueries

class TrialRepository(
    private val queries: MeasurementChoiceQueries,
) : ItemReader {

    /**
     * Each element is cast to MeasurementChoiceModel and upserted by its own call, with id passed
     * last.
     */
    override fun addAll(values: Collection<*>) {
        values.map { it as MeasurementChoiceModel }.forEach {
            queries.upsert(
                it.name,
                it.value,
                it.filename,
                it.fileUrl,
                it.isDeleted,
                it.measurementTypeId,
                it.id,
            )
        }
    }

    override fun getAll(): List<MeasurementChoiceModel> = queries.selectAll().executeAsList()

    override fun clear() {
        queries.deleteAll()
    }

    override fun listItems() = queries.getFilesToDownload()
        .executeAsList()
        .map { GenericFileModel(it.fileName, it.fileUrl) }

    override fun acceptAll(results: Collection<*>) {
        // An empty list still issues one deleteUnused call; otherwise there is one call per slice
        // of at most 500 ids.
        val trialIdsToKeep = results.map { it as Int }
        if (trialIdsToKeep.isEmpty()) {
            queries.deleteUnused(trialIdsToKeep)
        } else {
            trialIdsToKeep.chunked(500).forEach { queries.deleteUnused(it) }
        }
    }
}
