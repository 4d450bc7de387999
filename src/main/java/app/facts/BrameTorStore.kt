/*
 * Picture storage behind MapDao over BrameTorPictureQueries: reads map rows to
 * BrameTorPictureModel and group them by brameTorId, and writes insert one row per model.
 */
package app.facts

import app.inappmessaging.storage.MapDao
import app.models.BrameTorPictureModel
import app.trial3.BrameTorPictureQueries

class BrameTorStore(private val queries: BrameTorPictureQueries) : MapDao {
    override fun acceptAll(results: Collection<*>) {
        // Each element must be an Int; all are cast before any query runs, so one wrong element
        // throws ClassCastException and nothing is deleted.
        val trialIdsToKeep = results.map { it as Int }
        // An empty collection is still passed to the query once
        if (trialIdsToKeep.isEmpty()) {
            queries.deleteByTrial(trialIdsToKeep)
            return
        }
        // Ids go to the query in groups of at most 500, so 1200 ids make three calls of 500, 500
        // and 200.
        for (scope in trialIdsToKeep.chunked(500)) {
            queries.deleteByTrial(scope)
        }
    }

    override fun deleteByTrialIds(trialIds: List<Int>) {
        queries.deleteInTrials(trialIds)
    }

    override fun queryMapById(trialId: Int): Map<Int, List<BrameTorPictureModel>> {
        val rows = queries.getPicturesForTrial(trialId).executeAsList()
        // Grouping keeps row order within each list, and a brameTorId with no pictures has no key.
        return rows.map { it.toBrameTor() }.groupBy { it.brameTorId }
    }

    override fun queryMapByIds(ids: List<*>): Map<Int, List<BrameTorPictureModel>> {
        val rows = queries.getPicturesForMeasurementMetas(ids.map { it as Int }).executeAsList()
        return rows.map { it.toBrameTor() }.groupBy { it.brameTorId }
    }

    override fun replaceAll(items: List<*>) {
        items.map { it as BrameTorPictureModel }.forEach {
            queries.insert(
            it.id,
            it.description,
            it.filename,
            it.fileUrl,
            it.brameTorId
            )
        }
    }

    override fun getAll(): List<BrameTorPictureModel> {
        return queries.getAll().executeAsList().map { it.toBrameTor() }
    }

    override fun clear() {
        queries.deleteAll()
    }

}
