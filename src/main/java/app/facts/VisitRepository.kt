package app.facts

import app.inappmessaging.storage.CampaignDao
import app.models.BrameTorLimitModel
import app.models.BrameTorModel
import app.models.Observation
import app.api.requests.DatasetDimensionKey
import app.api.requests.ObservationCount
import app.trial3.ScheduledObservation
import app.trial3.ScheduledVisitObservationQueries

/**
 * Reads and writes scheduled-visit observation data through ScheduledVisitObservationQueries.
 */
class VisitRepository(private val queries: ScheduledVisitObservationQueries) : CampaignDao {
    /**
     * Result maps dataset id to its metas. A meta with 2 limits and 3 trial limits can arrive as
     * up to 6 rows and ends up as one model.
     */
    override fun queryCountsById(trialId: Int): Map<Int, List<BrameTorModel>> {
        val rows = queries.measurementMetasForTrial(trialId).executeAsList()
        // Keyed by dataset id, then meta id. mutableMapOf keeps insertion order, so metas
        // come out in first-row order.
        val metasByDataset = mutableMapOf<Int, MutableMap<Int, BrameTorModel>>()
        val measurementLimits = mutableMapOf<Int, MutableSet<BrameTorLimitModel>>()
        val trialLimitDimensionIds = mutableMapOf<Int, MutableSet<String>>()
        // Rows repeat a meta once per limit and trial limit; build each meta once and gather the rest per meta id
        for (r in rows) {
            val datasetId = r.datasetId
            val metaId = r.id
            val datasetMetas = metasByDataset.getOrPut(datasetId) { mutableMapOf() }
            // Only the first row for a meta builds it. Limits and stages stay empty here and are
            // filled in after the loop.
            if (datasetMetas[metaId] == null) {
                datasetMetas[metaId] = BrameTorModel(
                    metaId,
                    r.name,
                    r.code,
                    r.order,
                    r.internalOrder,
                    r.type,
                    r.isRequired,
                    r.numberMinValue,
                    r.numberMaxValue,
                    r.dateMinValue,
                    r.dateMaxValue,
                    r.precisionDigits,
                    r.precisionDecimals,
                    r.helpText,
                    r.shouldBeUsedForPlantingDate,
                    r.isLocationPrecisionCheckDisabled,
                    r.shouldAutoFill,
                    r.shouldAllowCreatingDimension,
                    r.isDerived,
                    r.shouldBeCalculated,
                    null,
                    null,
                    r.datasetId,
                    r.unitId,
                    r.measurementTypeId,
                    r.datasetDimensionMetaId,
                    r.dimensionMetaId,
                    emptyList(),
                    emptyList(),
                )
            }
            // A limit needs its dimensionId whenever its order is present. A null id here throws.
            // Sets drop the repeated limits produced by trial-limit rows.
            r.order_?.let { limitOrder ->
                measurementLimits.getOrPut(metaId) { mutableSetOf() }.add(
                    BrameTorLimitModel(metaId, r.dimensionId!!, limitOrder),
                )
            }
            // Sets drop the repeated trial-limit dimension ids produced by limit rows.
            r.dimensionId_?.let {
                trialLimitDimensionIds.getOrPut(metaId) { mutableSetOf() }.add(it)
            }
        }
        // Metas without limits or trial limits get empty lists.
        return metasByDataset.mapValues { (_, metas) ->
            metas.values.map { meta ->
                meta.copy(
                    dimensionsToSelect = measurementLimits[meta.id].orEmpty().toList(),
                    trialLimits = trialLimitDimensionIds[meta.id].orEmpty().toList(),
                )
            }
        }
    }

    /**
     * An empty collection still runs the query once. Larger inputs run it once per 500 ids.
     */
    override fun acceptAll(results: Collection<*>) {
        val trialIdsToKeep = results.map { it as Int }
        if (trialIdsToKeep.isEmpty()) {
            queries.deleteForTrials(trialIdsToKeep)
            return
        }
        trialIdsToKeep.chunked(500).forEach { chunk ->
            queries.deleteForTrials(chunk)
        }
    }

    /**
     * Groups counts by trial and scheduled visit pair (a null scheduled visit: the measurements
     * outside any schedule). A pair with several rows keeps one entry per dataset, with the count
     * narrowed to Int.
     */
    override fun queryCountsByIds(ids: List<*>): Map<DatasetDimensionKey, List<ObservationCount>> {
        return queries.countObservationsPerDataset(ids.map { it as Int }).executeAsList()
            .groupBy { DatasetDimensionKey(it.trialId, it.scheduledVisitId) }
            .mapValues { (_, obs) ->
                obs.map {
                    ObservationCount(
                        count = it.count.toInt(),
                        observationId = it.datasetId,
                    )
                }
            }
    }

    /**
     * Maps each scheduled visit id to its measurement metas, as (meta id, dataset id) pairs.
     */
    override fun queryMapByKeys(keys: List<*>): Map<Int, List<Pair<Int, Int>>> {
        return queries.brameTorDatasetsForScheduledVisits(keys.map { it as Int }).executeAsList()
            .groupBy { it.scheduledVisitId }
            .mapValues { (_, obs) ->
                obs.map { it.id to it.datasetId }
            }
    }

    override fun listByName(visitId: String): List<Int> =
        queries.brameTorIdsForVisit(visitId).executeAsList()

    override fun replaceAll(items: List<*>) {
        items.map { it as Observation }.forEach { observation ->
            queries.insertObservation(
                id = observation.id,
                scheduledVisitId = observation.scheduledVisitId,
                brameTorId = observation.dimensionId,
            )
        }
    }

    override fun getAll(): List<Observation> = queries.selectAll().executeAsList()

    override fun clear() {
        queries.deleteAll()
    }

    /**
     * Dataset id, internal order and scheduled visit id of each observation of the trial.
     */
    override fun listByCampaign(campaignId: Int): List<ScheduledObservation> {
        return queries.scheduledObservationsForTrial(campaignId).executeAsList()
    }

    override fun deleteByTrialIds(trialIds: List<Int>) {
        queries.deleteInTrials(trialIds)
    }
}
