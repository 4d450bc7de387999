/*
 * Answers trial lookups from lists supplied once at construction. The constructor builds index
 * maps from the lists' contents at that time, keyed by dataset id, trial id and code. A
 * measurement meta's trial comes from its dataset's trialId, while scheduled visits carry their
 * own trialId. Most getters are single map reads. Observation and attribute queries scan their
 * lists on every call.
 */
package com.elberix.evrivel.quicktrialscore.dataProvider

import com.elberix.evrivel.quicktrialscore.models.AttributeMetaModel
import com.elberix.evrivel.quicktrialscore.models.DatasetDimensionMetaModel
import com.elberix.evrivel.quicktrialscore.models.DatasetModel
import com.elberix.evrivel.quicktrialscore.models.DimensionMetaModel
import com.elberix.evrivel.quicktrialscore.models.BrameTorModel
import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitModel
import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitObservationModel
import com.elberix.evrivel.quicktrialscore.models.getAllObservationReferences

class DefaultTrialDataProvider(
    datasets: List<DatasetModel>,
    private val dimensionMetas: List<DimensionMetaModel>,
    private val measurementMetas: List<BrameTorModel>,
    private val attributeMetas: List<AttributeMetaModel>,
    scheduledVisits: List<ScheduledVisitModel>,
    datasetDimensionMetas: List<DatasetDimensionMetaModel>,
    private val observations: List<ScheduledVisitObservationModel>
) : TrialDataProvider {

    /**
     * If two datasets share an id, associate keeps the later one. Metas and lookups then resolve
     * to that dataset's trial.
     */
    private val trialIdByDatasetId = datasets.associate { it.id to it.trialId }

    private val datasetsById = datasets.associateBy { it.id }

    /**
     * Metas whose dataset id is unknown are dropped. Codes share one map per trial across all of
     * its datasets, so the same code in two datasets of one trial keeps only the later meta.
     */
    private val measurementMetasByCodePerTrialId = measurementMetas
        .filter { trialIdByDatasetId[it.datasetId] != null }
        .groupBy { trialIdByDatasetId[it.datasetId]!! }
        .mapValues { (_, measurementMetas) -> measurementMetas.associateBy { it.code } }

    private val datasetsByTrialId = datasets.groupBy { it.trialId }
    /**
     * A dataset code repeated within one trial keeps the later dataset.
     */
    private val datasetsByCodePerTrialId = datasetsByTrialId.mapValues { (_, datasets) -> datasets.associateBy { it.code } }

    private val scheduledVisitsByCodePerTrialId = scheduledVisits
        .groupBy { it.trialId }
        .mapValues { (_, scheduledVisits) -> scheduledVisits.associateBy { it.code } }

    private val datasetDimensionMetasByDatasetId = datasetDimensionMetas.groupBy { it.datasetId }

    private val dimensionMetasById = dimensionMetas.associateBy { it.id }

    // Per dataset, the plot dimension with the lowest internal order
    private val plotDatasetDimensionMetasByDatasetId = datasetDimensionMetas
        .filter { it.useForPlot }
        .groupBy { it.datasetId }
        .mapValues { (_, datasetDimensionMetas) -> datasetDimensionMetas.minBy { it.internalOrder } }

    // Per trial, the dataset with the lowest order among those that have a plot dimension
    private val plotDatasets = datasets
        .map { it.trialId }
        .toSet()
        .associateBy({ it }, { trialId ->
            val datasetIds = (datasetsByTrialId[trialId] ?: emptyList()).map { it.id }
            // Each plot dimension meta is mapped back to its dataset, and minByOrNull picks the
            // lowest order. Example: datasets A (order 2) and B (order 1) both have plot
            // dimensions, so B is chosen. The result is null when no dataset of the trial has one.
            plotDatasetDimensionMetasByDatasetId
                .filterKeys { it in datasetIds }
                .map { (_, datasetDimensionMeta) -> datasetsByTrialId[trialId]?.filter { it.id == datasetDimensionMeta.datasetId }?.minByOrNull { it.order } }
                .mapNotNull { it }
                .minByOrNull { it.order }
        })

    override fun getTrialId(datasetId: String): String? {
        return trialIdByDatasetId[datasetId]
    }

    /**
     * Resolves through the meta's datasetId, so an unknown dataset gives null.
     */
    override fun getTrialId(brameTor: BrameTorModel): String? {
        return getTrialId(brameTor.datasetId)
    }

    override fun getMeasurementMetas(): Collection<BrameTorModel> {
        return measurementMetas
    }

    /**
     * Returns empty when the dataset is unknown or no formula is set. Referenced codes are
     * resolved only within the same trial, and unmatched codes are skipped. The result is a list,
     * so a code referenced twice yields its id twice.
     */
    override fun getAllNonDerivedTraitReferencedBrameTorIds(brameTor: BrameTorModel): Collection<String> {
        val trialId = trialIdByDatasetId[brameTor.datasetId] ?: return emptySet()
        val formula = brameTor.derivedTraitFormula ?: return emptySet()
        return formula
            .getAllObservationReferences()
            .mapNotNull { measurementMetasByCodePerTrialId[trialId]?.get(it.brameTorCode) }
            .filter { !it.derived }
            .map { brameTor -> brameTor.id }
    }

    override fun getBrameTorByCode(code: String, trialId: String): BrameTorModel? {
        return measurementMetasByCodePerTrialId[trialId]?.get(code)
    }

    override fun getDatasetByCode(code: String, trialId: String): DatasetModel? {
        return datasetsByCodePerTrialId[trialId]?.get(code)
    }

    override fun getScheduledVisitByCode(code: String, trialId: String): ScheduledVisitModel? {
        return scheduledVisitsByCodePerTrialId[trialId]?.get(code)
    }

    override fun getPlotDatasetForTrial(trialId: String): DatasetModel? {
        return plotDatasets[trialId]
    }

    /**
     * Scans every observation on each call. A visit id appears once per matching observation, so
     * repeats are possible.
     */
    override fun getScheduledVisitIdsForBrameTor(brameTor: BrameTorModel): Collection<String> {
        return observations
            .filter { it.brameTorId == brameTor.id }
            .map { it.scheduledVisitId }
    }

    override fun getDataset(brameTor: BrameTorModel): DatasetModel? {
        return datasetsById[brameTor.datasetId]
    }

    override fun getDimensionMetas(): Collection<DimensionMetaModel> {
        return dimensionMetas
    }

    /**
     * Dimension meta ids with no matching meta are silently skipped.
     */
    override fun getDimensionMetasForDatasetId(datasetId: String): Collection<DimensionMetaModel> {
        return getDatasetDimensionMetasForDatasetId(datasetId)
            .map { it.dimensionMetaId }
            .mapNotNull { dimensionMetasById[it] }
    }

    override fun getDatasetDimensionMetasForDatasetId(datasetId: String): Collection<DatasetDimensionMetaModel> {
        // toSet removes entries that are equal. A dataset with no entries gives an empty list
        // rather than null.
        return datasetDimensionMetasByDatasetId[datasetId]?.toSet() ?: emptyList()
    }

    /**
     * Mapping the set gives a list, so equal internalOrder values from distinct entries are all
     * kept.
     */
    override fun getDimensionIndicesForDatasetId(datasetId: String): Collection<Int> {
        return getDatasetDimensionMetasForDatasetId(datasetId).map { it.internalOrder }
    }

    /**
     * Returns the complement of the plot dimensions chosen from in
     * plotDatasetDimensionMetasByDatasetId.
     */
    override fun getNonPlotDatasetDimensionMetasForDatasetId(datasetId: String): Collection<DatasetDimensionMetaModel> {
        return getDatasetDimensionMetasForDatasetId(datasetId).filter { !it.useForPlot }
    }

    /**
     * Linear scan that returns the first meta matching both dimension id and code.
     */
    override fun getAttributeMeta(dimensionMetaId: String, attributeMetaCode: String): AttributeMetaModel? {
        return attributeMetas.firstOrNull { it.dimensionMetaId == dimensionMetaId && it.code == attributeMetaCode }
    }
}
