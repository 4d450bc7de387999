/*
 * Implements StoreDao over VisitQueries for VisitModel data. IdGenerator is used only in
 * getStoredValue. Reads map Visit rows through toVisit, except the ones that return plain strings.
 * addAll upserts each visit separately, while setListener updates some fields of an existing
 * visit. Id-list lookups run in chunks of 500 and return an empty list for empty input without
 * querying.
 */
package app.facts

import app.core.IdGenerator
import kotlinx.datetime.Instant
import app.models.VisitModel
import app.inappmessaging.storage.StoreDao
import app.trial3.VisitQueries

class VisitRepository2(
    private val queries: VisitQueries,
    private val uuidProvider: IdGenerator,
) : StoreDao {

    // Nothing is cached in front of the Visit table; its queries' listeners are told to read again.
    override fun clearCache() = queries.notifyTable()

    /**
     * The cast runs over the whole collection before any write, so a wrong element type throws
     * before the first upsert. Each upsert then runs as its own call, with no shared transaction.
     */
    override fun addAll(items: Collection<*>) {
        val values = items.map { it as VisitModel }
        values.forEach { visit ->
            queries.upsertVisit(
                date = visit.date,
                timestamp = visit.timestamp,
                isDeleted = visit.isDeleted,
                isCompleted = visit.isCompleted,
                historyId = visit.historyId,
                id = visit.id,
                siteId = visit.siteId,
                scheduledVisitId = visit.scheduledVisitId,
                state = visit.state,
                createdTimestamp = visit.createdTimestamp,
            )
        }
    }

    override fun selectAt(id: Int) {
        queries.markTrialVisitsPreparing(id)
    }

    /**
     * Each key must be a String. Results from chunks of 500 are concatenated, so 501 keys make two
     * queries.
     */
    override fun listEntriesByKeys(keys: List<*>): List<String> {
        val visitIds = keys.map { it as String }

        return visitIds.takeIf { it.isNotEmpty() }
            ?.chunked(500)
            ?.flatMap { chunk ->
                queries
                    .getVisitIdsWithDate(chunk)
                    .executeAsList()
            }.orEmpty()
    }

    /**
     * The parts list holds the id's decimal text, followed by before only when before is non-null.
     * Id 7 with before "a" gives ["7", "a"], and a null before gives ["7"]. Every hyphen is
     * removed from the generator's result.
     */
    override fun getStoredValue(id: Int, before: String?): String {
        val parts = buildList {
            add(id.toString())

            if (before != null) {
                add(before)
            }
        }

        return uuidProvider.md5Uuid(parts).replace("-", "")
    }

    override fun clearScope(visitId: String) {
        queries.deleteVisit(visitId)
    }

    override fun isOpen(): Boolean = queries.hasPendingSync().executeAsOne()

    /**
     * Each key must be an Int. Rows from separate chunks are concatenated, so any ordering from
     * getTrialVisits holds only within one chunk.
     */
    override fun listByKeysSorted(keys: List<*>): List<VisitModel> {
        val trialIds = keys.map { it as Int }
        return trialIds.takeIf { it.isNotEmpty() }
            ?.chunked(500)
            ?.flatMap { chunk ->
                queries
                    .getTrialVisits(chunk)
                    .executeAsList()
            }
            ?.map { it.toVisit() }.orEmpty()
    }

    override fun matches(date: Instant): Boolean = queries.hasPendingSyncBeforeDate(date).executeAsOne()

    override fun getPage(page: Int): List<VisitModel> = queries.getVisitsForTrialSync(page).executeAsList().map { it.toVisit() }

    override fun snapshot(): List<VisitModel> = queries.getAllVisits().executeAsList().map { it.toVisit() }

    override fun listAllEntries(): List<String> = queries.getAllHistoryIds().executeAsList()

    override fun refresh() {
        queries.markAllVisitsPreparing()
    }

    /**
     * Only id, isCompleted, date, timestamp, historyId, isDeleted and state are passed. The
     * model's siteId, scheduledVisitId and createdTimestamp are not written by this call.
     */
    override fun setListener(visit: VisitModel) {
        queries.updateVisit(
            id = visit.id, isCompleted = visit.isCompleted, date = visit.date,
            timestamp = visit.timestamp, historyId = visit.historyId,
            isDeleted = visit.isDeleted, state = visit.state,
        )
    }

    /**
     * minValue and the nullable scopeKey go to the query unchanged, and each returned row is
     * mapped through toVisit.
     */
    override fun listEntriesByScope(minValue: Int, scopeKey: String?): List<VisitModel> {
        return queries.getOrderedVisitsByScheduledVisit(minValue, scopeKey).executeAsList().map { it.toVisit() }
    }

    override fun removeAt(id: Int) {
        queries.markTrialVisitsSynced(id)
    }

    override fun getAll(): List<VisitModel> = queries.selectAll().executeAsList().map { it.toVisit() }

    override fun clear() {
        queries.deleteAllVisits()
    }

    override fun close() {
        queries.markAllVisitsSynced()
    }

    /**
     * executeAsOne expects exactly one row, the Boolean result of doesVisitExist.
     */
    override fun hasKey(visitId: String): Boolean {
        return queries.doesVisitExist(visitId).executeAsOne()
    }
}
