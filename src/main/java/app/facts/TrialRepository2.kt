package app.facts

import app.inappmessaging.storage.ImpressionDao
import app.models.ScheduledVisitModel
import app.core.DisabledPlotsQueryResult
import app.repository2.SummaryRepository
import app.summary.ScheduledVisitCount
import app.trial3.ScheduledVisitQueries
import app.trial4.IdValuePair
import kotlinx.datetime.LocalDate

/**
 * Scheduled-visit data: fixed queries use ScheduledVisitQueries, summaries use SummaryRepository.
 */
class TrialRepository2(
    private val queries: ScheduledVisitQueries,
    private val dynamicQueryExecutor: SummaryRepository,
) : ImpressionDao {

    /**
     * Maps scheduled visit id to its parsed fallback date. If several rows share an id, the last
     * one wins.
     */
    override fun queryCountsByKeys(trialIds: List<Int>): Map<Int, LocalDate?> {
        return queries.getScheduledVisitActualDates(trialIds).executeAsList().associate {
            // Any parse exception gives a null date for that visit rather than failing the whole
            // lookup.
            val actualDate = try {
                LocalDate.parse(it.fallbackDate)
            } catch (e: Exception) {
                null
            }
            it.scheduledVisitId to actualDate
        }
    }

    override fun queryMapByIds(trialIds: List<Int>): Map<Int, Any> {
        return dynamicQueryExecutor.summarizeByKey(trialIds)
    }

    /**
     * An empty collection still runs the query once. Larger inputs run it once per 500 ids, so 500
     * ids make one call and 501 make two.
     */
    override fun acceptAll(trialIdsToKeep: Collection<Int>) {
        if (trialIdsToKeep.isEmpty()) {
            queries.deleteNotIn(trialIdsToKeep)
            return
        }
        trialIdsToKeep.chunked(500).forEach { chunk ->
            queries.deleteNotIn(chunk)
        }
    }

    override fun queryMapByCodes(trialIds: List<Int>): Map<Int, Any> {
        return dynamicQueryExecutor.summarizeById(trialIds)
    }

    /**
     * The schedule count is narrowed to Int for ScheduledVisitCount.
     */
    override fun listByRefs(trialIds: List<Int>): List<ScheduledVisitCount> {
        return queries.getVisitCountsForTrials(trialIds).executeAsList().map {
            ScheduledVisitCount(
                trialId = it.trialId,
                scheduledVisitId = it.scheduledVisitId,
                datasetId = it.datasetId,
                optionalObservationScheduleCount = it.optionalObservationScheduleCount.toInt(),
            )
        }
    }

    /**
     * Each name serves as both id and value.
     */
    override fun listAll(): List<IdValuePair> {
        return queries.getOrderedListOfNames().executeAsList().map {
            IdValuePair(it, it)
        }
    }

    override fun listByTags(scheduledVisitIds: List<Int>): List<Int> {
        return queries.filterScheduledVisitsWithoutTraits(scheduledVisitIds).executeAsList()
    }

    override fun listByKeys(trialIds: List<Int>): List<ScheduledVisitModel> {
        return with(TrialMapper) {
            queries.getScheduledVisitsWithPermission(trialIds).executeAsList().map {
                it.toTrialRecord()
            }
        }
    }

    override fun listByNames(trialIds: List<Int>): List<ScheduledVisitModel> {
        return with(TrialMapper) {
            queries.getUserScheduledVisitsForTrials(trialIds).executeAsList().map {
                it.toTrialRecord()
            }
        }
    }

    /**
     * dimensionId becomes plotId and dimensionTableId becomes datasetId in the result.
     */
    override fun listInRange(trialId: Int, scheduledVisitId: Int, datasetId: Int): List<DisabledPlotsQueryResult> {
        val rows = queries.getDisabledPlotsInScheduledVisitAndDatasetForTrial(
            studyId = trialId,
            scheduledVisitId = scheduledVisitId,
            datasetId = datasetId,
        )
        return rows.executeAsList().map {
            DisabledPlotsQueryResult(
                plotId = it.dimensionId,
                datasetDimensionMetaId = it.datasetDimensionMetaId,
                datasetId = it.dimensionTableId,
                datasetDimensionOrder = it.datasetDimensionOrder,
            )
        }
    }

    override fun replaceAll(values: List<ScheduledVisitModel>) {
        values.forEach { visit ->
            queries.insertScheduledVisit(
                id = visit.id,
                baseDateId = visit.name,
                minVisitsCount = visit.code,
                daysAfterPlanting = visit.order,
                datasetId = visit.daysAfterPlanting,
                order = visit.daysOffset,
                studyId = visit.minVisitsCount,
                isShouldShowDatePopup = visit.maxVisitsCount,
                internalOrder = visit.isDateRequired,
                fallbackDate = visit.baseDateId,
                maxVisitsCount = visit.trialId,
            )
        }
    }
}
