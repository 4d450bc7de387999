/*
 * Indexes in-memory lists of datasets, measurement definitions, scheduled visits, dimension
 * definitions, observations, units and attributes into maps keyed mostly by trial id, and answers
 * StudyLookup queries from those maps. Every map is built once in the constructor, so later
 * changes to the source lists are not reflected. idsByCode links each dataset id to its trial id
 * and is the bridge that lets measurement definitions be grouped per trial. Observation, unit and
 * attribute queries scan their lists on each call instead of using a map.
 */
package app.trial4

import app.data2.StudyLookup
import app.models.AttributeMetaModel
import app.models.DatasetDimensionMetaModel
import app.models.DatasetModel
import app.models.DerivedTraitUtils
import app.models.DimensionMetaModel
import app.models.BrameTorModel
import app.models.Observation
import app.models.ScheduledVisitModel
import app.models.UnitModel

internal class DatasetIndex(
    datasets: List<DatasetModel>,
    override val dimensionMetas: List<DimensionMetaModel>,
    override val measurementMetas: List<BrameTorModel>,
    private val attributeMetas: List<AttributeMetaModel>,
    scheduledVisits: List<ScheduledVisitModel>,
    datasetDimensionMetas: List<DatasetDimensionMetaModel>,
    private val observations: List<Observation>,
    private val units: List<UnitModel>,
): StudyLookup {

    /**
     * Maps a dataset id to its trial id; if two datasets share an id, associate keeps the last
     * one.
     */
    private val idsByCode: Map<Int, Int> = datasets.associate { it.id to it.trialId }
    private val datasetsById = datasets.associateBy { it.id }

    private val datasetsByGroup: Map<Int, List<DatasetModel>> =
        datasets.groupBy { it.trialId }

    /**
     * Definitions whose dataset id is absent from idsByCode are filtered out first, which is what
     * keeps the following !! from throwing. The map is keyed by trial and then code, so equal
     * codes in different datasets of one trial collide and the last one wins.
     */
    private val measurementMetasByDataset: Map<Int, Map<String, BrameTorModel>> =
        measurementMetas.filter { it.datasetId in idsByCode }
            .groupBy { idsByCode[it.datasetId]!! }
            .mapValues { e -> e.value.associateBy { it.code } }

    /**
     * Keyed by trial id and then dataset code; a code repeated within a trial keeps the last
     * dataset.
     */
    private val datasetsByGroupAndCode: Map<Int, Map<String, DatasetModel>> =
        datasets.groupBy { it.trialId }
            .mapValues { e -> e.value.associateBy { it.code } }

    private val visitsByCode: Map<Int, Map<String, ScheduledVisitModel>> =
        scheduledVisits.groupBy { it.trialId }
            .mapValues { e -> e.value.associateBy { it.code } }

    /**
     * Keyed by dataset id, not trial id, unlike the maps above.
     */
    private val dimensionMetasByDataset: Map<Int, List<DatasetDimensionMetaModel>> =
        datasetDimensionMetas.groupBy { it.datasetId }

    private val dimensionMetasByCode: Map<Int, DimensionMetaModel> =
        dimensionMetas.associateBy { it.id }

    // Per dataset, the plot dimension with the lowest internal order.
    private val primaryDimensions: Map<Int, DatasetDimensionMetaModel> =
        datasetDimensionMetas.filter { it.isShouldBeUsedForPlot }
            .groupBy { it.datasetId }
            .mapNotNull { (id, datasets) ->
                datasets.minByOrNull { it.internalOrder }?.let { id to it }
            }.toMap()

    // Per trial, the lowest-ordered dataset among those that have a plot dimension.
    private val primaryDatasetByGroup: Map<Int, DatasetModel?> =
        datasets.map { it.trialId }.toSet().associateWith { trialId ->
            val datasets = datasetsByGroup[trialId] ?: emptyList()
            val datasetIds = datasets.map { it.id }
            // Example: trial 7 has dataset 1 (order 3) and dataset 2 (order 1); if only dataset 1
            // has a plot dimension, the result is dataset 1. A trial with no plot dimension maps
            // to null.
            primaryDimensions.filterKeys { it in datasetIds }
                .mapNotNull { (_, meta) ->
                    datasets.filter { it.id == meta.datasetId }
                        .minByOrNull { it.order }?.let { Pair(it, it.order) }
                }
                .minByOrNull { it.second }?.first
        }

    /**
     * The id argument is a trial id, so the code only needs to be unique within that trial.
     */
    override fun findDataset(code: String, id: Int): DatasetModel? =
        datasetsByGroupAndCode[id]?.get(code)

    override fun findDatasetOf(brameTor: BrameTorModel): DatasetModel? =
        datasetsById[brameTor.datasetId]

    /**
     * toSet drops duplicate entries; a dataset with no dimension rows gives an empty collection.
     */
    override fun getDatasetDimensions(datasetId: Int): Collection<DatasetDimensionMetaModel> =
        dimensionMetasByDataset[datasetId]?.toSet() ?: emptyList()

    /**
     * Looked up by trial, so a code resolves to one definition even if several datasets of the
     * trial use it.
     */
    override fun findBrameTor(code: String, trialId: Int): BrameTorModel? =
        measurementMetasByDataset[trialId]?.get(code)

    /**
     * Scans every observation on each call.
     */
    override fun getObservationValues(brameTor: BrameTorModel) =
        observations.filter { it.brameTorId == brameTor.id }.map { it.value }

    /**
     * Returns the trial id of the definition's dataset, or null when that dataset is not indexed.
     */
    override fun getDatasetIdOf(brameTor: BrameTorModel): Int? =
        findDatasetIdByKey(brameTor.datasetId)

    override fun findVisit(code: String, trialId: Int): ScheduledVisitModel? =
        visitsByCode[trialId]?.get(code)

    /**
     * Reads the derived formula's references, resolves each code within the same trial, drops
     * unknown codes and other derived definitions, and returns the remaining ids.
     */
    override fun getAttributeIds(brameTor: BrameTorModel): Collection<Int> {
        // Yields an empty set for an unindexed dataset or a definition with no formula.
        val datasetId = idsByCode[brameTor.datasetId] ?: return emptySet()
        val formula = brameTor.derivedTraitFormula ?: return emptySet()

        return DerivedTraitUtils.collectObservationReferences(formula)
            .mapNotNull { measurementMetasByDataset[datasetId]?.get(it.brameTorCode) }
            .filter { !it.isDerived }
            .map { it.id }
    }
    /**
     * Takes a trial id and returns that trial's primary dataset, or null.
     */
    override fun findDatasetById(id: Int): DatasetModel? =
        primaryDatasetByGroup[id]

    override fun findDatasetIdByKey(id: Int): Int? =
        idsByCode[id]

    /**
     * Returns the first non-deleted unit whose name matches exactly.
     */
    override fun findUnit(name: String): UnitModel? =
        units.firstOrNull { !it.isDeleted && it.name == name }

    override fun findAttribute(
        dimensionMetaId: Int,
        attributeMetaCode: String
    ): AttributeMetaModel? =
        attributeMetas.find { it.dimensionMetaId == dimensionMetaId && it.code == attributeMetaCode }

}
