/*
 * Implements SetDao over DatasetQueries, where the set arguments are trial ids and the results are
 * dataset ids or DatasetModel values. Lookups that take id lists split them into chunks of 500 and
 * merge the results into sets. getSetInfo runs one joined query and folds its rows into a
 * DatasetStructureAccumulator. That accumulator removes repeats by id. It then builds a single
 * dataset, its dimension metas with their limits and items, and its measurements with their limits
 * and dimensions.
 */
package app.facts

import app.inappmessaging.storage.SetDao
import app.models.DatasetDimensionMetaLimitModel
import app.models.DatasetDimensionMetaModel
import app.models.DatasetModel
import app.models.DimensionMetaModel
import app.models.DimensionModel
import app.models.BrameTorLimitModel
import app.models.BrameTorModel
import app.trial3.DatasetQueries
import app.trial3.DatasetWithDetails

class TrialDataRepository(
    private val queries: DatasetQueries,
) : SetDao {
    /**
     * Arguments are positional, so their order must match insertDataset's parameter list; here
     * shouldSkipDimensionSelection comes before shouldForceSiteSelection.
     */
    override fun replaceAll(items: List<*>) {
        // map runs eagerly, so an element that is not a DatasetModel fails before any row is
        // inserted.
        items.map { it as DatasetModel }.forEach {
            queries.insertDataset(
                it.id,
                it.name,
                it.code,
                it.imageResolutionHeight,
                it.imageResolutionWidth,
                it.order,
                it.shouldSkipDimensionSelection,
                it.shouldForceSiteSelection,
                it.canAddFact,
                it.trialId,
            )
        }
    }

    /**
     * Returns plot dataset ids for the given trial ids; toSet removes ids repeated across chunks.
     */
    override fun querySetByKeys(keys: List<*>): Set<Int> {
        val trialIds = keys.map { it as Int }
        // Ids are queried in chunks of 500.
        val datasetIds: List<Int> =
            if (trialIds.isEmpty()) {
                // An empty key list skips the query and yields an empty set.
                emptyList()
            } else {
                trialIds
                    .chunked(500)
                    .flatMap { queries.getPlotDatasetIdsForTrials(it).executeAsList() }
            }
        return datasetIds.toSet()
    }

    /**
     * Groups dataset ids by trial id; trials with no datasets get no entry.
     */
    override fun querySetMap(): Map<Int, Collection<Int>> {
        return queries
            .datasetTrialIds()
            .executeAsList()
            .groupBy { it.trialId }
            .mapValues { entry -> entry.value.map { it.id } }
    }

    /**
     * Returns the trial's master dataset id, or null when the query yields no row.
     */
    override fun getSetSize(setId: Int): Int? {
        return queries.getMasterDatasetIdForTrial(setId).executeAsOneOrNull()
    }

    /**
     * executeAsOne expects exactly one result row from hasPlots.
     */
    override fun hasSetItem(setId: Int): Boolean {
        return queries.hasPlots(setId).executeAsOne()
    }

    /**
     * Order comes from the query; each row is mapped through toMeasurement.
     */
    override fun listSetItems(setId: Int): List<DatasetModel> {
        return queries.getOrderedDatasetsForTrial(setId).executeAsList().map { it.toMeasurement() }
    }

    /**
     * Same chunked pattern as querySetByKeys, but it reads site dataset ids.
     */
    override fun querySetByIds(ids: List<*>): Set<Int> {
        val trialIds = ids.map { it as Int }
        val datasetIds: List<Int> =
            if (trialIds.isEmpty()) {
                emptyList()
            } else {
                trialIds
                    .chunked(500)
                    .flatMap { queries.getSiteDatasetIdsForTrials(it).executeAsList() }
            }
        return datasetIds.toSet()
    }

    /**
     * Each chunk issues its own deleteDatasetsNotIn call; an empty list still runs the query once.
     */
    override fun acceptAll(results: Collection<*>) {
        val trialIdsToKeep = results.map { it as Int }
        if (trialIdsToKeep.isEmpty()) {
            queries.deleteDatasetsNotIn(trialIdsToKeep)
            return
        }
        trialIdsToKeep
            .chunked(500)
            .forEach {
                queries.deleteDatasetsNotIn(it)
            }
    }

    override fun getAll(): List<DatasetModel> {
        return queries.selectAll().executeAsList().map { it.toMeasurement() }
    }

    override fun clear() {
        queries.deleteAllDatasets()
    }

    /**
     * Reads the single boolean produced by hasSite for the trial.
     */
    override fun isSetMember(setId: Int): Boolean {
        return queries.hasSite(setId).executeAsOne()
    }

    /**
     * Folds every joined row into one accumulator; apply returns that same accumulator, so state
     * builds up across rows before build runs.
     */
    override fun getSetInfo(
        setId: Int,
    ): Pair<DatasetModel, Pair<List<Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>>>, Collection<BrameTorModel>>> {
        return queries
            .getDatasetWithDetails(setId)
            .executeAsList()
            .fold<DatasetWithDetails, DatasetStructureAccumulator>(DatasetStructureAccumulator(setId)) { accumulator, row ->
                accumulator.apply { consume(row) }
            }
            .build()
    }

    override fun listSetEntries(setId: Int): List<DatasetModel> {
        return queries.getTrialDatasets(setId).executeAsList().map { it.toMeasurement() }
    }

    /**
     * Maps each dataset id to its trial id; a repeated dataset id keeps its last trial.
     */
    override fun querySetEntries(): Map<Int, Int> {
        return queries
            .datasetTrialIds()
            .executeAsList()
            .map { it.id to it.trialId }
            .toMap()
    }

    /**
     * For each trial, only the first row's masterDatasetId is kept, in query order.
     */
    override fun querySetIndex(): Map<Int, Int> {
        return queries
            .masterDatasetIds()
            .executeAsList()
            .groupBy { it.trialId }
            .mapValues { it.value.first().masterDatasetId }
    }

    /**
     * The whole id list goes to one query, without chunking.
     */
    override fun deleteByTrialIds(trialIds: List<Int>) {
        queries.deleteDatasetsIn(trialIds)
    }
}

/**
 * Collects the flat rows of getDatasetWithDetails into nested models. Linked maps and sets keep
 * first-seen order and drop repeats, because a join returns the same entity on many rows.
 */
private class DatasetStructureAccumulator(
    private val setId: Int,
) {
    private val datasets = linkedMapOf<Int, DatasetModel>()
    /**
     * Keyed by the requested setId, then by dataset dimension meta id.
     */
    private val dimensions = linkedMapOf<Int, LinkedHashMap<Int, Pair<DatasetDimensionMetaModel, DimensionMetaModel>>>()
    private val measurements = linkedMapOf<Int, LinkedHashMap<Int, BrameTorModel>>()
    /**
     * The limit, item and measurement maps below are keyed by meta or measurement id alone, not by
     * dataset.
     */
    private val dimensionLimits = linkedMapOf<Int, MutableSet<DatasetDimensionMetaLimitModel>>()
    private val dimensionItems = linkedMapOf<Int, MutableSet<DimensionModel>>()
    private val measurementLimits = linkedMapOf<Int, MutableSet<BrameTorLimitModel>>()
    private val measurementDimensions = linkedMapOf<Int, MutableSet<String>>()

    /**
     * getOrPut builds each model from the first row with its id; later rows add only limits, items
     * and dimensions.
     */
    fun consume(row: DatasetWithDetails) {
        datasets.getOrPut(row.id) {
            DatasetModel(
                row.id,
                row.name,
                row.code,
                row.imageResolutionHeight,
                row.imageResolutionWidth,
                row.order,
                row.shouldSkipDimensionSelection,
                row.shouldForceSiteSelection,
                row.canAddFact,
                row.trialId,
            )
        }

        // Dimensions and measurements are grouped under the requested set id.
        row.variantId?.let { datasetDimensionMetaId ->
            dimensions
                .getOrPut(setId) { linkedMapOf() }
                .getOrPut(datasetDimensionMetaId) {
                    // Evaluated only the first time a meta id appears; any of the forced columns
                    // being null on that row throws.
                    DatasetDimensionMetaModel(
                        id = datasetDimensionMetaId,
                        order = row.orderOverride!!,
                        internalOrder = row.internalOrder!!,
                        visibility = row.visibility!!,
                        isRequired = row.isRequired!!,
                        shouldBeUsedForPlot = row.shouldBeUsedForPlot!!,
                        shouldAllowCreation = row.shouldAllowCreation!!,
                        datasetId = row.datasetId!!,
                        dimensionMetaId = row.dimensionMetaId!!,
                        limits = emptyList(),
                    ) to DimensionMetaModel(
                        id = row.secondaryId!!,
                        name = row.alternateName!!,
                        slug = row.slug,
                        isDate = row.isDate!!,
                    )
                }

            // A row counts as a limit when metaId or dimensionId is set; isOptional and
            // dimensionId must then be non-null.
            if (row.metaId != null || row.dimensionId != null) {
                dimensionLimits
                    .getOrPut(datasetDimensionMetaId) { linkedSetOf() }
                    .add(
                        DatasetDimensionMetaLimitModel(
                            id = row.metaId,
                            nameOverride = row.nameOverride,
                            isOptional = row.isOptional!!,
                            dimensionId = row.dimensionId!!,
                        ),
                    )
            }

            // ownerId marks a dimension item row, whose display name, state, timestamp and
            // alternate meta id must be present.
            row.ownerId?.let {
                dimensionItems
                    .getOrPut(datasetDimensionMetaId) { linkedSetOf() }
                    .add(
                        DimensionModel(
                            id = it,
                            name = row.displayName!!,
                            anonymizedCode = row.anonymizedCode,
                            state = row.state!!,
                            createdTimestamp = row.createdTimestamp!!,
                            dimensionMetaId = row.dimensionMetaIdAlt!!,
                            attributes = emptyList(),
                        ),
                    )
            }
        }

        // tertiaryId marks a measurement row; build later replaces dimensionsToSelect and
        // trialLimits through copy.
        row.tertiaryId?.let { measurementId ->
            measurements
                .getOrPut(setId) { linkedMapOf() }
                .getOrPut(measurementId) {
                    BrameTorModel(
                        measurementId,
                        row.localizedName!!,
                        row.shortCode!!,
                        row.sortOrder!!,
                        row.internalOrderAlt!!,
                        row.type!!,
                        row.isRequiredAlt!!,
                        row.numberMinValue,
                        row.numberMaxValue,
                        row.dateMinValue,
                        row.dateMaxValue,
                        row.precisionDigits,
                        row.precisionDecimals,
                        row.helpText,
                        row.shouldBeUsedForPlantingDate!!,
                        row.isLocationPrecisionCheckDisabled!!,
                        row.shouldAutoFill!!,
                        row.shouldAllowCreatingDimension!!,
                        row.isDerived!!,
                        row.shouldBeCalculated!!,
                        null,
                        null,
                        row.parentDatasetId!!,
                        row.unitId,
                        row.measurementTypeId,
                        row.linkedDatasetDimensionMetaId,
                        row.dimensionMetaIdOverride,
                        emptyList(),
                        emptyList(),
                    )
                }

            // displayOrder marks a row that carries a measurement limit, and parentDimensionId must
            // then be non-null.
            row.displayOrder?.let {
                // For example, displayOrder 2 with parentDimensionId 9 on measurement 5 adds limit
                // (5, 9, 2).
                measurementLimits
                    .getOrPut(measurementId) { linkedSetOf() }
                    .add(
                        BrameTorLimitModel(
                            brameTorId = measurementId,
                            dimensionId = row.parentDimensionId!!,
                            order = it,
                        ),
                    )
            }

            // rootDimensionId strings are kept once each per measurement.
            row.rootDimensionId?.let {
                measurementDimensions
                    .getOrPut(measurementId) { linkedSetOf() }
                    .add(it)
            }
        }
    }

    /**
     * Dimensions and measurements are looked up by dataset id, so only a dataset whose id equals
     * setId receives them; other datasets get empty lists.
     */
    fun build(): Pair<DatasetModel, Pair<List<Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>>>, Collection<BrameTorModel>>> {
        return datasets.map { (datasetId, dataset) ->
            val mappings = dimensions[datasetId].orEmpty().map { (datasetDimensionMetaId, value) ->
                val (meta, parent) = value
                // Each meta is copied with its collected limits and paired with its parent meta
                // and its items.
                Triple(
                    meta.copy(limits = dimensionLimits[datasetDimensionMetaId].orEmpty().toList()),
                    parent,
                    dimensionItems[datasetDimensionMetaId].orEmpty().toList(),
                )
            }

            val measurementModels = measurements[datasetId].orEmpty().map { (measurementId, meta) ->
                meta.copy(
                    dimensionsToSelect = measurementLimits[measurementId].orEmpty().toList(),
                    trialLimits = measurementDimensions[measurementId].orEmpty().toList(),
                )
            }

            // Only the first dataset seen is returned; with no rows at all, first throws
            // NoSuchElementException.
            dataset to (mappings to measurementModels)
        }.first()
    }
}
