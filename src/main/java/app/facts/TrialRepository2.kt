/*
 * Serves scheduled visits through the ImpressionDao interface, reading and writing the scheduled
 * visit table via ScheduledVisitQueries and turning its rows into models through TrialMapper.
 * Summaries keyed by trial are left to dynamicQueryExecutor, and their results are cast to
 * Map<Int, Any>. The untyped id lists callers pass in are cast to Int one element at a time, so
 * any other element throws ClassCastException before a query runs. Query rows are reshaped into
 * VisitCount, IdValuePair and DisabledPlotsQueryResult values without further lookups.
 */
package app.facts

import app.inappmessaging.storage.ImpressionDao
import app.models.ScheduledVisitModel
import app.core.DisabledPlotsQueryResult
import app.repository2.SummaryRepository
import app.api.requests.VisitCount
import app.trial3.ScheduledVisitQueries
import app.trial4.IdValuePair
import kotlinx.datetime.LocalDate

class TrialRepository2(
    private val queries: ScheduledVisitQueries,
    private val dynamicQueryExecutor: SummaryRepository,
) : ImpressionDao {

    override fun queryCountsByKeys(trialIds: List<*>): Map<Int, LocalDate?> {
        // Gives one entry per row, keyed by scheduled visit id; if two rows share an id, associate
        // keeps the later row.
        return queries.getScheduledVisitActualDates(trialIds.map { it as Int }).executeAsList().associate {
            val actualDate = try {
                // The IFNULL column is parsed as ISO date text; any exception, such as from
                // malformed text, gives that visit a null date rather than failing the whole map.
                LocalDate.parse(it.IFNULL)
            } catch (e: Exception) {
                null
            }
            it.scheduledVisitId to actualDate
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun queryMapByIds(trialIds: List<*>): Map<Int, Any> {
        // Unchecked cast: the key and value types of summarizeByKey's result are not checked here.
        return dynamicQueryExecutor.summarizeByKey(trialIds) as Map<Int, Any>
    }

    override fun acceptAll(results: Collection<*>) {
        val trialIdsToKeep = results.map { it as Int }
        // An empty list makes a single deleteNotIn call with the empty list; otherwise the ids are
        // sent in chunks of 500.
        if (trialIdsToKeep.isEmpty()) {
            queries.deleteNotIn(trialIdsToKeep)
            return
        }
        trialIdsToKeep.chunked(500).forEach { chunk ->
            queries.deleteNotIn(chunk)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun queryMapByCodes(trialIds: List<*>): Map<Int, Any> {
        return dynamicQueryExecutor.summarizeById(trialIds) as Map<Int, Any>
    }

    /**
     * The visit count is narrowed to Int for VisitCount.
     */
    override fun listByRefs(trialIds: List<*>): List<VisitCount> {
        return queries.getVisitCountsForTrials(trialIds.map { it as Int }).executeAsList().map {
            VisitCount(
                dimensionInternalOrder = it.id,
                minVisitCount = it.minVisitsCount,
                siteId = it.siteId,
                count = it.COUNT.toInt(),
            )
        }
    }

    override fun listAll(): List<IdValuePair> {
        return queries.getOrderedListOfNames().executeAsList().map {
            // Each name serves as both id and value of its pair.
            IdValuePair(it, it)
        }
    }

    override fun listByTags(scheduledVisitIds: List<*>): List<Int> {
        // Returns the ids the query keeps from scheduledVisitIds.
        return queries.filterScheduledVisitsWithoutTraits(scheduledVisitIds.map { it as Int }).executeAsList()
    }

    override fun listByKeys(trialIds: List<*>): List<ScheduledVisitModel> {
        return with(TrialMapper) {
            // Differs from listByNames only in the query used; both map rows through TrialMapper.
            queries.getScheduledVisitsWithPermission(trialIds.map { it as Int }).executeAsList().map {
                it.toTrialRecord()
            }
        }
    }

    override fun listByNames(trialIds: List<*>): List<ScheduledVisitModel> {
        return with(TrialMapper) {
            queries.getUserScheduledVisitsForTrials(trialIds.map { it as Int }).executeAsList().map {
                it.toTrialRecord()
            }
        }
    }

    /**
     * brameTorId becomes measurementId and internalOrder becomes dimensionInternalOrder in the result.
     */
    override fun listInRange(trialId: Int, scheduledVisitId: Int, datasetId: Int): List<DisabledPlotsQueryResult> {
        // The query is built here and runs only at executeAsList below.
        val rows = queries.getDisabledPlotsInScheduledVisitAndDatasetForTrial(
            trialId = trialId,
            scheduledVisitId = scheduledVisitId,
            datasetId = datasetId,
        )
        return rows.executeAsList().map {
            DisabledPlotsQueryResult(
                dimensionId = it.dimensionId,
                measurementId = it.brameTorId,
                datasetId = it.datasetId,
                dimensionInternalOrder = it.internalOrder,
            )
        }
    }

    override fun getAll(): List<ScheduledVisitModel> {
        return with(TrialMapper) {
            queries.selectAll().executeAsList().map { it.toTrialRecord() }
        }
    }

    override fun clear() {
        queries.deleteAll()
    }

    override fun replaceAll(items: List<*>) {
        // There is no transaction here, so an element that fails its cast or insert leaves the
        // earlier inserts already written.
        items.map { it as ScheduledVisitModel }.forEach { visit ->
            queries.insertScheduledVisit(
                id = visit.id,
                name = visit.name,
                code = visit.code,
                order = visit.order,
                daysAfterPlanting = visit.daysAfterPlanting,
                daysOffset = visit.daysOffset,
                minVisitsCount = visit.minVisitsCount,
                maxVisitsCount = visit.maxVisitsCount,
                shouldShowDatePopup = visit.isDateRequired,
                baseDateId = visit.baseDateId,
                trialId = visit.trialId,
            )
        }
    }

    override fun deleteByTrialIds(trialIds: List<Int>) {
        // Sends all the ids in one query, with no chunking.
        queries.deleteIn(trialIds)
    }
}
