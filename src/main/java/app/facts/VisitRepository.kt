package app.facts

import app.inappmessaging.storage.CampaignDao
import app.models.BrameTorLimitModel
import app.models.BrameTorModel
import app.models.Observation
import app.summary.CountByNruFilterEntry
import app.summary.ScheduledObservation
import app.summary.TrialDatasetKey
import app.trial3.ScheduledVisitObservationQueries

/**
 * Reads and writes scheduled-visit observation data through ScheduledVisitObservationQueries.
 */
class VisitRepository(private val queries: ScheduledVisitObservationQueries) : CampaignDao {
    /**
     * Result maps scheduled visit id to its metas. A meta with 2 limits and 3 stages can arrive as
     * up to 6 rows and ends up as one model.
     */
    override fun queryCountsById(trialId: Int): Map<Int, List<BrameTorModel>> {
        val rows = queries.measurementMetasForTrial(trialId).executeAsList()
        // Keyed by scheduled visit id, then meta id. mutableMapOf keeps insertion order, so metas
        // come out in first-row order.
        val campaignMap = mutableMapOf<Int, MutableMap<Int, BrameTorModel>>()
        val measurementLimits = mutableMapOf<Int, MutableSet<BrameTorLimitModel>>()
        val measurementStages = mutableMapOf<Int, MutableSet<String>>()
        // Rows repeat a meta once per limit and stage; build each meta once and gather the rest per meta id
        for (r in rows) {
            val campId = r.scheduledVisitId
            val measId = r.brameTorId
            val campMap = campaignMap.getOrPut(campId) { mutableMapOf() }
            // Only the first row for a meta builds it. Limits and stages stay empty here and are
            // filled in after the loop.
            if (campMap[measId] == null) {
                campMap[measId] = BrameTorModel(
                    measId,
                    r.name,
                    r.code,
                    r.observationOrder,
                    r.datasetId,
                    r.feature,
                    r.isFullName,
                    r.minValue,
                    r.maxValue,
                    r.minDate,
                    r.maxDate,
                    r.minLength,
                    r.maxLength,
                    r.unit,
                    r.isEditable,
                    r.isVisible,
                    r.isResponding,
                    r.isDeleted,
                    r.isVerified,
                    r.isMultiple,
                    null,
                    null,
                    r.scheduledVisitId,
                    r.internalOrder,
                    r.userId,
                    r.localUserId,
                    r.numberOfReps,
                    emptyList(),
                    emptyList(),
                )
            }
            // A limit needs limitName whenever limitValue is present. A null name here throws.
            // Sets drop the repeated limits produced by stage rows.
            r.limitValue?.let { limitValue ->
                measurementLimits.getOrPut(measId) { mutableSetOf() }.add(
                    BrameTorLimitModel(measId, r.limitName!!, limitValue),
                )
            }
            // Sets drop the repeated stage texts produced by limit rows.
            r.text?.let {
                measurementStages.getOrPut(measId) { mutableSetOf() }.add(it)
            }
        }
        // Metas without limits or stages get empty lists.
        return campaignMap.mapValues { (_, m) ->
            m.values.map { meas ->
                meas.copy(
                    limits = measurementLimits[meas.id].orEmpty().toList(),
                    stages = measurementStages[meas.id].orEmpty().toList(),
                )
            }
        }
    }

    /**
     * An empty collection still runs the query once. Larger inputs run it once per 500 ids.
     */
    override fun removeById(trialIdsToKeep: Collection<Int>) {
        if (trialIdsToKeep.isEmpty()) {
            queries.deleteForTrials(trialIdsToKeep)
            return
        }
        trialIdsToKeep.chunked(500).forEach { chunk ->
            queries.deleteForTrials(chunk)
        }
    }

    /**
     * Groups counts by trial and dataset pair. A pair with several rows keeps one entry per row,
     * with distinctCount narrowed to Int.
     */
    override fun queryMapByKeys(trialIds: List<Int>): Map<TrialDatasetKey, List<CountByNruFilterEntry>> {
        return queries.countObservationsPerDataset(trialIds).executeAsList()
            .groupBy { TrialDatasetKey(it.trialId, it.datasetId) }
            .mapValues { (_, obs) ->
                obs.map {
                    CountByNruFilterEntry(
                        distinctCount = it.distinctCount.toInt(),
                        decimal = it.decimal,
                    )
                }
            }
    }

    /**
     * The key is nullable, so rows without a scheduled visit id are grouped under null.
     */
    override fun queryCountsByIds(scheduledVisitIds: List<Int>): Map<Int?, List<Pair<Int, Long>>> {
        return queries.listScheduledVisitObservations(scheduledVisitIds).executeAsList()
            .groupBy { it.scheduledVisitId }
            .mapValues { (_, obs) ->
                obs.map { it.brameTorId to it.sumObservationCount }
            }
    }

    override fun listByName(visitId: String): List<Int> =
        queries.brameTorIdsForVisit(visitId).executeAsList()

    override fun replaceAll(values: List<Observation>) {
        values.forEach { observation ->
            queries.insertObservation(
                datasetId = observation.trialId,
                internalOrder = observation.imageCount,
                name = observation.preSelectedBrameTorId,
            )
        }
    }

    /**
     * Only measurement meta id, dataset id and editability are kept from each row.
     */
    override fun listByCampaign(campaignId: Int): List<ScheduledObservation> {
        return queries.scheduledObservationsForTrial(campaignId).executeAsList().map {
            ScheduledObservation(it.brameTorId, it.datasetId, it.isEditable)
        }
    }

}
