/*
 * Builds the overview grid for one trial, an optional site and an optional visit.
 * loadDatasetDetail fetches the trial, dataset details, site, filter and units concurrently on the
 * injected dispatcher. It then turns every visit × dataset × occurrence × brameTor ×
 * dimension-value combination into a grid column. Facts are placed into a FactGrid whose rows are
 * the visible plots and whose columns are found by looking up the keys recorded while building
 * columns. The helpers run in a fixed order: collectVisibleAttributes feeds mergeTraitLists, whose
 * merged dimension metas then drive groupByCategory, buildHeaders and buildMeasurementRows, with
 * traitOrder applying the filter's choice selections just before facts are placed.
 */
package app.trial4

import B9.CampaignDao
import B9.ExperimentDao
import B9.GroupDao
import B9.MapDao
import B9.MetricsDao
import B9.QueueDao
import B9.StoreDao
import B9.SyncDao
import B9.TrialFactModel
import B9.TriggerDao
import Ca.TraitLimitHandler
import E9.AggregationEvaluator
import Ia.CellKey
import Ia.DatasetInfo
import Ia.DatasetWithDetails
import Ia.DimensionValue
import Ia.GridCell
import Ia.GridColumn
import Ia.MeasurementInfo
import Ia.OverviewDataModel
import Ia.TrialAndDatasetDetails
import Ia.VisitInfo
import L9.OverviewFilterModel
import L9.TaskDispatcher
import Ma.Formatter
import Ma.MessageKey
import Ma.MessageResolver
import Ma.cartesianProduct
import Ma.resolve
import Pg.Timestamp
import V9.DatasetModel
import V9.DimensionMetaModel
import V9.DimensionModel
import V9.EntryDimensionModel
import V9.OverviewVisitModel
import V9.SyncState
import V9.UnitModel
import dataset.layout.DatasetComparator
import overview.models.ColumnKey
import overview.models.TrialPlotKey
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import app.api.requests.ResultProvider
import trial.scheduling.ScheduledVisitSyncFactory
import app.data2.IndexSource
import app.filter.store.ListQueries
import app.data2.LookupSource
import app.filter.store.ResultsSink
import app.data2.SeriesSource

/**
 * Implements ResultsSink on top of many stores and providers. Every field is a val and all working
 * state is local, so each loadDatasetDetail call builds its result from scratch.
 */
class DatasetDetailLoader(
    private val datasetDetailProvider: LookupSource,
    private val plotProvider: IndexSource,
    private val factProvider: SeriesSource,
    private val overviewVisitDataProvider: ListQueries,
    private val traitLimitHandler: TraitLimitHandler,
    private val factCounter: ResultProvider,
    private val extraStore: QueueDao,
    private val trialStore: ExperimentDao,
    private val visitStore: StoreDao,
    private val dimensionStore: SyncDao,
    private val brameTorStore: GroupDao,
    private val brameTorPictureStore: MapDao,
    private val scheduledVisitObservationStore: CampaignDao,
    private val unitStore: TriggerDao,
    private val traitActionStore: MetricsDao,
    private val filterStore: TaskDispatcher,
    private val scheduledDateProviderFactory: ScheduledVisitSyncFactory,
    private val derivedTraitManager: AggregationEvaluator,
    private val stringProvider: MessageResolver,
    private val dateFormatter: Formatter,
    private val dispatcher: CoroutineDispatcher
) : ResultsSink {

    /**
     * siteId narrows the details, plots, facts and dimensions to one site, and a scheduled visitId
     * narrows the brameTor list. Independent reads run as async children of this withContext
     * scope, so they overlap, and a failure in any child cancels the others and propagates to the
     * caller.
     */
    override suspend fun loadDatasetDetail(trialId: Int, siteId: String?, visitId: String?): OverviewDataModel =
        withContext(dispatcher) {
            // The trial is read first and awaited directly because the details, plots, facts and
            // visits calls all take it as input.
            val trial = trialStore.getExperiment(trialId)
            val detailsDeferred = async { datasetDetailProvider.listAll(trial, siteId, visitId) }
            // The site lookup starts only when a site is given; otherwise site stays null and so
            // does the site name passed into the result.
            val siteDeferred = if (siteId != null) {
                async { dimensionStore.getDimension(siteId) }
            } else {
                null
            }
            val filterDeferred = async { filterStore.getFilter(trialId) }
            val unitsDeferred = async { unitStore.getUnitsById() }
            val defaultUnitDeferred = async { unitStore.getDefaultUnit() }

            // All five values are awaited here because everything below needs the details, filter
            // or units.
            val details = detailsDeferred.await()
            val site = siteDeferred?.await()
            val filter = filterDeferred.await()
            val units = unitsDeferred.await()
            val defaultUnit = defaultUnitDeferred.await()

            // Collects the ids of derived measurement metas from every dataset into a set, so each
            // id reaches the evaluator once.
            val derivedBrameTorIds = details.datasetsWithDetails.flatMap { datasetWithDetails ->
                datasetWithDetails.measurementMetas.filter { it.isDerived }.map { it.id }
            }.toSet()
            // Maps brameTor id to formula text, which a column label shows when no unit is found
            // for that brameTor.
            val derivedTraits = derivedTraitManager.evaluate(derivedBrameTorIds)
                .associate { it.brameTorId to it.formula }
            // The per-dataset visible metas are merged into one ordering, which every dataset's
            // dimension lists, the header and the fact matching all share.
            val dimensionMetasPerDataset = collectVisibleAttributes(details, siteId)
            val dimensionMetas = mergeTraitLists(dimensionMetasPerDataset)
            // The master dataset's metas are excluded from the grid dimensions and go to the plot
            // query instead; with no master dataset the list is empty.
            val masterDatasetDimensionMetas = details.masterDatasetWithDetails
                ?.datasetDimensionMetaToDimensionMetas
                ?.map { it.first }
                ?: emptyList()
            // Plots load in the background while columns are built, and are awaited only when plot
            // indices are needed.
            val plotsDeferred = async {
                plotProvider.getPlots(details, masterDatasetDimensionMetas, filter, trial, siteId, trialId)
            }
            val traitActions = traitActionStore.listByTrial(trialId)
            // Maps brameTor id to the plot ids its trait limits resolve to; used later to flag
            // individual cells.
            val traitLimits = fetchTraitCounts(trialId, details.datasetsWithDetails)
            val dateProvider = scheduledDateProviderFactory.create(listOf(trialId))

            val visits = if (!details.hasVisits) {
                // Without visits a single empty visit is used
                listOf(
                    OverviewVisitModel(
                        null, null, null, "", 0, null, null, false, false, false, false,
                        details.datasetsWithDetails.associate { it.dataset to it.measurementMetas }
                    )
                )
            } else {
                // Visits are loaded for the datasets' measurement metas and come back keyed by
                // site id. With a null siteId the site set is empty and the map is read under the
                // null key. A missing key yields no visits, and sorting by name fixes the column
                // order.
                val measurementMetasPerDataset = details.datasetsWithDetails.associate {
                    it.dataset to it.measurementMetas
                }
                val visitsPerSite = overviewVisitDataProvider.loadVisits(
                    trial, measurementMetasPerDataset, setOfNotNull(siteId), visitId, dateProvider
                )
                (visitsPerSite[siteId] ?: emptyList()).sortedWith(compareBy<OverviewVisitModel> { it.name })
            }

            // The list is null unless visitId names a scheduled visit, in which case it holds that
            // visit's brameTor ids for listForTrial.
            val isScheduledVisit = visitId != null && visitStore.isScheduled(visitId)
            val scheduledBrameTorIds = if (visitId != null) {
                if (isScheduledVisit) scheduledVisitObservationStore.listBrameTorIds(visitId) else null
            } else {
                null
            }
            val measurementMetas = brameTorStore.listForTrial(trialId, scheduledBrameTorIds)
            val pictures = brameTorPictureStore.mapByTrial(trialId)
            // Per dataset, the number of occurrences recorded for each visit id; buildDatasetRows
            // repeats a dataset's columns that many times.
            val factCounts = factCounter.count(details, filter, trial.hasSites, siteId)

            // Facts load concurrently while dimension groups and columns are built from the
            // already fetched data.
            val factsDeferred = async { factProvider.getFacts(details, dimensionMetas, filter, trial, siteId) }
            val dimensionsPerDataset = groupByCategory(details, dimensionMetas, filter, siteId)
            // The comparator orders the datasets inside each visit and also supplies the layout
            // type and level stored in the dataset and brameTor cell keys.
            val (columns, columnIndices) = buildDatasetRows(
                visits, factCounts, dimensionsPerDataset, units, derivedTraits,
                DatasetComparator(details.datasetsWithDetails), filter
            )
            val gridData = buildHeaders(dimensionMetas, columns)

            val plots = plotsDeferred.await()
            // Maps plot id to its position in the plot list. For example, plots [p7, p3] give
            // {p7→0, p3→1}; rows are renumbered from this after hidden plots are removed.
            val plotIndices = plots.withIndex().associate { (index, plot) -> plot.entity.id to index }
            val plotIdsWithExtras = extraStore.getPlotIdsWithExtras(trialId)
            // Keyed by brameTor id: true when that brameTor's dataset has no dimension metas,
            // which routes its facts through the dataset-free lookup. If a brameTor appears in
            // several datasets, toMap keeps the last dataset's flag.
            val datasetHasNoDimensions = details.datasetsWithDetails.flatMap { datasetWithDetails ->
                datasetWithDetails.measurementMetas.map {
                    it.id to datasetWithDetails.datasetDimensionMetaToDimensionMetas.isEmpty()
                }
            }.toMap()

            val facts = factsDeferred.await()
            // Facts from all lists are flattened into one sequence, so the occurrence counting
            // below sees them in that order.
            val (factGrid, visiblePlotIds) = buildMeasurementRows(
                plotIndices, columns, columnIndices, dimensionMetas.map { it.id }, traitLimits,
                facts.values.flatten(), datasetHasNoDimensions, filter
            )
            // Maps the plot's dimension ids together with its code to the plot id.
            val plotKeys = plots.associate { plot ->
                TrialPlotKey(plot.dimensions.map { it.dimensionId }, plot.entity.code) to plot.entity.id
            }
            // Only plots that received a row index in the fact grid become rows, and they keep the
            // plot list order.
            val plotRows = plots.filter { visiblePlotIds.contains(it.entity.id) }.map { PlotRow(it) }
            // Maps fact id to sync state across all fact lists; a fact id seen twice keeps its
            // last state.
            val factStates = facts.flatMap { it.value }.associate { it.fact.id to it.fact.state }
            val table = OverviewTable(
                gridData, columns, columnIndices, plotRows, plotKeys, plotIndices, factStates, factGrid, siteId
            )

            OverviewDataModel(
                units, defaultUnit, filter, details, visits, traitLimits, measurementMetas, pictures,
                dimensionMetas.map { it.id }, traitActions, visitId, site?.name, plotIdsWithExtras, table
            )
        }

    /**
     * Numbers columns from 0 in the nesting order visit, dataset, occurrence, brameTor, dimension
     * combination. For example, one visit with a dataset counted twice, two brameTors and
     * dimension lists [[A,B],[X]] gives 2×2×2×1 = 8 columns. Datasets missing from
     * dimensionsPerDataset, or lacking metas in this visit, produce no columns.
     */
    private fun buildDatasetRows(
        visits: List<OverviewVisitModel>,
        factCounts: Map<DatasetModel, Map<String, Int>>,
        dimensionsPerDataset: Map<DatasetModel, List<List<DimensionModel>>>,
        units: Map<Int, UnitModel>,
        derivedTraits: Map<Int, String>,
        comparator: DatasetComparator,
        filter: OverviewFilterModel
    ): Pair<List<GridColumn>, Map<ColumnKey, Int>> {
        // Insertion order follows column order; if two columns produce the same key, the later
        // index overwrites the earlier one.
        val columnIndices = LinkedHashMap<ColumnKey, Int>()
        val columns = ArrayList<GridColumn>()
        var columnIndex = 0
        visits.forEachIndexed { visitIndex, visit ->
            val visitInfo = VisitInfo(
                visit.id ?: "", visit.name, visit.actualDate, visitIndex, visit.scheduledVisitId,
                visit.siteId, visit.canAdd, visit.canDelete, visit.isCompleted
            )
            for (dataset in visit.datasetIds.sortedWith(comparator)) {
                // A dataset with no count for this visit still gets one occurrence, and a visit
                // without an id is looked up under the empty string.
                val occurrences = factCounts[dataset]?.get(visit.id ?: "") ?: 1
                val dimensionLists = dimensionsPerDataset[dataset] ?: continue
                // Every combination of dimension values gets its own column
                val combinations = cartesianProduct(dimensionLists)
                val datasetInfo = DatasetInfo(dataset.id, dataset.name, dataset.code, dataset.order)
                for (occurrence in 0 until occurrences) {
                    val datasetOccurrence = dataset.id to occurrence
                    // The check sits inside the occurrence loop, so a dataset the visit has no
                    // metas for is skipped once per occurrence.
                    val measurementMetas = visit.measurementMetasPerDataset[dataset] ?: continue
                    for (brameTor in measurementMetas) {
                        val measurementInfo = MeasurementInfo(
                            brameTor.id, brameTor.name, brameTor.order,
                            units[brameTor.unitId]
                        )
                        for (combination in combinations) {
                            // Each value carries its position in the combination, which equals the
                            // position of its meta in the merged list because groupByCategory adds
                            // one list per meta in that order.
                            val dimensionValues = combination.mapIndexed { index, dimension ->
                                DimensionValue(dimension.id, dimension.name, dimension.code, index)
                            }
                            // The filter's unit override takes precedence over the brameTor's own
                            // unit id. The label then uses the unit abbreviation, else the derived
                            // formula, else the bare name, for example "Height (cm)".
                            val unit = units[filter.getUnitId(brameTor) ?: brameTor.unitId]
                            val measurementLabel = unit?.let { "${brameTor.name} (${it.abbreviation})" }
                                ?: derivedTraits[brameTor.id]?.let { "${brameTor.name} ($it)" }
                                ?: brameTor.name
                            val visitKey = CellKey.Visit(columnIndex, visit.state)
                            val visitText = visit.id ?: ""
                            // A visit with an actual date is labelled "name: formatted date";
                            // otherwise it shows the name alone.
                            val visitLabel = visit.actualDate?.let { "${visit.name}: ${dateFormatter.format(it)}" }
                                ?: visit.name
                            // The cells follow the header order: visit, dataset, brameTor, then
                            // one cell per dimension value, matching header positions 0, 1, 2 and
                            // 3 onward. The dataset cell's text is the pair's string form, for
                            // example "(12, 0)".
                            val cells = listOf(
                                GridCell(visitKey, visitText, visitLabel, true),
                                GridCell(
                                    CellKey.Dataset(
                                        columnIndex, comparator.layoutOf(dataset.id).type.ordinal,
                                        comparator.layoutOf(dataset.id).level, dataset.code
                                    ),
                                    datasetOccurrence.toString(), dataset.name, true
                                ),
                                GridCell(
                                    CellKey.BrameTor(
                                        columnIndex, brameTor.order,
                                        comparator.layoutOf(dataset.id).type.ordinal,
                                        comparator.layoutOf(dataset.id).level, dataset.code
                                    ),
                                    brameTor.id.toString(), measurementLabel,
                                    filter.isBrameTorVisible(brameTor.id)
                                )
                            ) + dimensionValues.mapIndexed { index, value ->
                                GridCell(CellKey.Dimension(index, value.id), value.name, value.code, true)
                            }
                            val column = GridColumn(
                                columnIndex, visitInfo, datasetInfo, occurrence, measurementInfo,
                                dimensionValues, cells, filter.isBrameTorVisible(brameTor.id)
                            )
                            columns.add(column)
                            columnIndices[column.columnKey] = columnIndex
                            columnIndex++
                        }
                    }
                }
            }
        }
        return columns to columnIndices
    }

    /**
     * The headers start with fixed visit, dataset and measurement entries, then add one entry per
     * merged meta. GridData is told those three sit at positions 0, 1 and 2 and that dimension i
     * sits at i + 3, so two metas give [3, 4]. Each grid column's cells become one row.
     */
    private fun buildHeaders(dimensionMetas: List<DimensionMetaModel>, columns: List<GridColumn>): GridData {
        val headers = buildList {
            add(HeaderInfo("visit", stringProvider.resolve(MessageKey.VISIT)))
            add(HeaderInfo("dataset", stringProvider.resolve(MessageKey.GROUP)))
            add(HeaderInfo("mm", stringProvider.resolve(MessageKey.OBSERVATION_ABBREVIATED)))
            for (dimensionMeta in dimensionMetas) {
                add(HeaderInfo(dimensionMeta.id.toString(), dimensionMeta.name))
            }
        }
        // Dimension columns follow the visit, dataset and measurement columns
        val dimensionColumns = dimensionMetas.mapIndexed { index, _ -> index + 3 }
        val rows = columns.map { column -> column.cells.map { it } }
        return GridData(headers, 0, 1, 2, dimensionColumns, rows)
    }

    /**
     * Puts each visible fact value into the cell at its plot row and matching column. Returns the
     * grid together with the ids of plots that kept a row. A value whose plot has no row, or whose
     * key matches no column, is skipped.
     */
    private fun buildMeasurementRows(
        plotIndices: Map<String, Int>,
        columns: List<GridColumn>,
        columnIndices: Map<ColumnKey, Int>,
        dimensionMetaIds: List<Int>,
        traitLimits: Map<Int, List<String>>,
        facts: List<TrialFactModel>,
        datasetHasNoDimensions: Map<Int, Boolean>,
        filter: OverviewFilterModel
    ): Pair<FactGrid, Set<String>> {
        // Mirrors the column key without the dataset id, for brameTors whose dataset has no
        // dimensions.
        data class TrialLevelKey(
            val visitId: String?,
            val occurrence: Int,
            val brameTorId: Int,
            val dimensionIds: Set<String>
        )

        val (visibleFacts, hiddenPlotIds) = traitOrder(facts, filter)
        // The grid has one row per plot that traitOrder did not hide, and one column per built
        // column.
        val rowCount = plotIndices.keys.count { !hiddenPlotIds.contains(it) }
        val columnCount = columns.size
        val grid = FactGrid(rowCount, columnCount)
        val visiblePlotIndices = plotIndices.filterKeys { !hiddenPlotIds.contains(it) }
        // Rows are renumbered densely in the original plot order. For example, {a→0, b→1, c→2}
        // with b hidden becomes {a→0, c→1}.
        val rowIndices = visiblePlotIndices.toList()
            .sortedWith(compareBy<Pair<String, Int>> { it.second })
            .mapIndexed { index, pair -> pair.first to index }
            .toMap()
        // Measurements of datasets without dimensions are matched without the dataset
        val trialLevelIndices = LinkedHashMap<TrialLevelKey, Int>()
        // Only the first index per key is kept, so a dimensionless brameTor's value lands in the
        // earliest matching column.
        for ((key, index) in columnIndices) {
            val trialLevelKey = TrialLevelKey(key.visitId, key.occurrence, key.brameTorId, key.dimensionIds)
            if (trialLevelIndices[trialLevelKey] == null) {
                trialLevelIndices[trialLevelKey] = index
            }
        }
        val counter = OccurrenceCounter()
        for (trialFact in visibleFacts) {
            val rowIndex = rowIndices[trialFact.plotId] ?: continue
            // Only dimensions whose meta is in the merged list count, so the set matches column
            // keys built from the same metas.
            val dimensionIds = trialFact.fact.entryDimensions
                .filter { dimensionMetaIds.contains(it.dimensionMetaId) }
                .sortedWith(compareBy<EntryDimensionModel> { it.dimensionMetaId })
                .map { it.dimensionId }
                .toSet()
            for (measurement in trialFact.fact.values) {
                // Repeated facts for the same key go to the next occurrence
                val duplicateKey = DuplicateKey(
                    trialFact.plotId, trialFact.fact.datasetId, trialFact.fact.visitId,
                    measurement.brameTorId, dimensionIds
                )
                val occurrence = counter.count(duplicateKey)
                counter.add(duplicateKey)
                // Dimensionless values match on visit, occurrence, brameTor and dimension ids; all
                // other values need the full key including the dataset id. A miss skips the value,
                // but its key has already been counted.
                val columnIndex = if (datasetHasNoDimensions[measurement.brameTorId] == true) {
                    trialLevelIndices[
                        TrialLevelKey(trialFact.fact.visitId, occurrence, measurement.brameTorId, dimensionIds)
                    ] ?: continue
                } else {
                    columnIndices[
                        ColumnKey(
                            trialFact.fact.datasetId, trialFact.fact.visitId, occurrence,
                            measurement.brameTorId, dimensionIds
                        )
                    ] ?: continue
                }
                // The cell is flagged when this brameTor's trait limits list the plot id; with no
                // limits for the brameTor it is false.
                grid.put(
                    rowIndex, columnIndex,
                    FactCell(
                        trialFact.fact.id, trialFact.fact.visitId, measurement.brameTorId,
                        traitLimits[measurement.brameTorId]?.contains(trialFact.plotId) ?: false,
                        measurement, measurement, measurement.value?.displayValue
                    )
                )
            }
        }
        return grid to rowIndices.keys.toSet()
    }

    /**
     * Datasets are taken in their own order, each list is sorted by its dataset-level order, and
     * empty lists drop out. If every list is equal, that list is returned. Otherwise metas rank by
     * how many lists contain them, with ties broken by average position. For example, [A,B] and
     * [A,C] give A first; B and C both average index 1, and the stable sort keeps B, seen first,
     * ahead of C.
     */
    private fun mergeTraitLists(
        dimensionMetasPerDataset: Map<DatasetModel, List<Pair<DimensionMetaModel, Int>>>
    ): List<DimensionMetaModel> {
        class DimensionStats(val dimension: DimensionMetaModel, var count: Int = 0, var sumIndex: Int = 0)

        val orderedLists = dimensionMetasPerDataset.entries
            .sortedWith(compareBy<Map.Entry<DatasetModel, List<Pair<DimensionMetaModel, Int>>>> { it.key.order })
            .map { entry ->
                entry.value.sortedWith(compareBy<Pair<DimensionMetaModel, Int>> { it.second }).map { it.first }
            }
            .filter { it.isNotEmpty() }
        if (orderedLists.isEmpty()) return emptyList()
        val first = orderedLists.first()
        // Structural list equality, so datasets sharing the same metas in the same order skip the
        // ranking.
        if (orderedLists.all { it == first }) return first
        // Datasets disagree: order by how often and how early each dimension meta appears
        val statsPerDimension = LinkedHashMap<DimensionMetaModel, DimensionStats>()
        for (list in orderedLists) {
            list.forEachIndexed { index, dimensionMeta ->
                val stats = statsPerDimension.getOrPut(dimensionMeta) { DimensionStats(dimensionMeta) }
                stats.count = stats.count + 1
                stats.sumIndex = stats.sumIndex + index
            }
        }
        return statsPerDimension.values
            .sortedWith(
                compareByDescending<DimensionStats> { it.count }.thenBy { it.sumIndex.toDouble() / it.count }
            )
            .map { it.dimension }
    }

    /**
     * For every dataset, builds one list of allowed values per merged meta, in meta order, for the
     * cartesian product in buildDatasetRows. Values are sorted by name. No list ends empty: a meta
     * the dataset lacks, or one whose values are all filtered out, gets a single blank
     * DimensionModel, so the product still yields one combination.
     */
    private fun groupByCategory(
        details: TrialAndDatasetDetails,
        dimensionMetas: List<DimensionMetaModel>,
        filter: OverviewFilterModel,
        siteId: String?
    ): Map<DatasetModel, List<List<DimensionModel>>> {
        val result = LinkedHashMap<DatasetModel, List<List<DimensionModel>>>()
        for (datasetWithDetails in details.datasetsWithDetails) {
            val dimensionsPerMeta = ArrayList<MutableList<DimensionModel>>()
            for (dimensionMeta in dimensionMetas) {
                val datasetMeta = datasetWithDetails.datasetDimensionMetaToDimensionMetas.firstOrNull {
                    it.second == dimensionMeta
                }
                val hasDimensions: Boolean
                if (datasetMeta != null) {
                    val visibleValues = filter.getDimensionValueIds(datasetMeta.second, siteId)
                    val optionalValues = filter.getOptionalDimensionValueIds(datasetMeta.second) ?: emptyList()
                    val dimensions = datasetMeta.third
                    val optionalFlags = datasetMeta.first.limits.associate { it.dimensionId to it.isOptional }
                    // A value is dropped when the filter has a non-empty visible set that excludes
                    // it. It is also dropped when the dataset meta's limits mark it optional and
                    // it is not among the selected optional values. A null or empty visible set
                    // lets every value through.
                    val filteredDimensions = dimensions.filter { dimension ->
                        !(visibleValues != null && visibleValues.isNotEmpty() && !visibleValues.contains(dimension.id) ||
                            optionalFlags[dimension.id] == true && !optionalValues.contains(dimension.id))
                    }
                    hasDimensions = filteredDimensions.isNotEmpty()
                    dimensionsPerMeta.addAll(
                        listOf(filteredDimensions.sortedWith(compareBy<DimensionModel> { it.name }).toMutableList())
                    )
                } else {
                    dimensionsPerMeta.add(ArrayList())
                    hasDimensions = false
                }
                // The blank placeholder keeps this meta's position filled, so dimension value
                // indices stay aligned with the merged meta list.
                if (!hasDimensions && dimensionsPerMeta.last().isEmpty()) {
                    dimensionsPerMeta.last().add(
                        DimensionModel("", "", "", SyncState.SYNCED, Timestamp.now(), 0, emptyList())
                    )
                }
            }
            result[datasetWithDetails.dataset] = dimensionsPerMeta
        }
        return result
    }

    /**
     * Resolves each dataset's trait limits into plot-id lists keyed by brameTor id. Each limit's
     * keys, which are dimension meta ids, are remapped to the order of the matching dataset
     * dimension meta before resolution. If no pair matches, first throws NoSuchElementException. A
     * brameTor limited in several datasets keeps the last result.
     */
    private suspend fun fetchTraitCounts(
        trialId: Int,
        datasetsWithDetails: List<DatasetWithDetails>
    ): Map<Int, List<String>> {
        val result = LinkedHashMap<Int, List<String>>()
        for (datasetWithDetails in datasetsWithDetails) {
            for (limit in traitLimitHandler.limitsForDataset(datasetWithDetails.dataset.id)) {
                val limitsPerDatasetDimensionMeta = limit.limitsPerDimensionMeta.mapKeys { (dimensionMetaId, _) ->
                    datasetWithDetails.datasetDimensionMetaToDimensionMetas
                        .first { it.second.id == dimensionMetaId }
                        .first.order
                }
                result[limit.brameTorId] =
                    traitLimitHandler.resolveLimits(trialId, limitsPerDatasetDimensionMeta)
            }
        }
        return result
    }

    /**
     * Lists, per dataset, the metas that can become grid dimensions, each paired with its
     * dataset-level order. Skipped are site metas when a site is fixed, inactive or hidden dataset
     * metas, and any meta the master dataset uses. A dataset with nothing left gets no entry.
     */
    private fun collectVisibleAttributes(
        details: TrialAndDatasetDetails,
        siteId: String?
    ): Map<DatasetModel, List<Pair<DimensionMetaModel, Int>>> {
        val result = LinkedHashMap<DatasetModel, MutableList<Pair<DimensionMetaModel, Int>>>()
        val masterDimensionMetaIds = details.masterDatasetWithDetails
            ?.datasetDimensionMetaToDimensionMetas
            ?.map { it.second.id }
            ?: emptyList()
        for ((dataset, datasetDimensionMetaToDimensionMetas) in details.datasetsWithDetails) {
            for ((datasetDimensionMeta, dimensionMeta) in datasetDimensionMetaToDimensionMetas) {
                if (siteId != null && dimensionMeta.isSite ||
                    !datasetDimensionMeta.isActive ||
                    datasetDimensionMeta.isHidden ||
                    masterDimensionMetaIds.contains(dimensionMeta.id)
                ) {
                    continue
                }
                result.getOrPut(dataset) { ArrayList() }.add(dimensionMeta to datasetDimensionMeta.order)
            }
        }
        return result
    }

    /**
     * Split the ordered fact list into the portion matching the user's selections and the set
     * of plot ids that have *no* visible facts.  When no selection is active, everything goes
     * into the visible list.
     */
    private fun traitOrder(
        facts: List<TrialFactModel>,
        filter: OverviewFilterModel
    ): Pair<List<TrialFactModel>, Set<String>> {
        // With no brameTor keys the facts pass through unchanged. Keys whose choice list is empty
        // are removed below, so they filter nothing.
        if (filter.selectedChoicesPerBrameTor.keys.isEmpty()) {
            return facts to emptySet()
        }
        val kept = ArrayList<TrialFactModel>()
        val droppedFacts = ArrayList<TrialFactModel>()
        val selections = filter.selectedChoicesPerBrameTor
        val activeSelections = selections.filterValues { it.isNotEmpty() }
        // Selected choice ids as sets
        val choiceMap = activeSelections.mapValues { it.value.toSet() }
        // A fact is kept only if, for every active brameTor, its value's valueUnitId is among the
        // selected choices; a fact with no value for that brameTor is dropped. For example,
        // selections {5→[1,2]} keep a fact whose brameTor 5 value has valueUnitId 2, and drop one
        // with 3 or with none.
        factLoop@ for (trialFact in facts) {
            val valuesByBrameTor = trialFact.fact.values.associate { it.brameTorId to it.value }
            for ((brameTorId, choices) in choiceMap) {
                val choiceId = valuesByBrameTor[brameTorId]?.valueUnitId
                if (choiceId != null && choices.contains(choiceId)) continue
                droppedFacts.add(trialFact)
                continue@factLoop
            }
            kept.add(trialFact)
        }
        // Facts with a null plotId are ignored here.
        val droppedPlotIds = droppedFacts.mapNotNull { it.plotId }.toSet()
        val keptPlotIds = kept.mapNotNull { it.plotId }.toSet()
        // A plot is hidden only when it has dropped facts and no kept ones, so plots with no facts
        // at all are never hidden.
        return kept to (droppedPlotIds - keptPlotIds)
    }
}
