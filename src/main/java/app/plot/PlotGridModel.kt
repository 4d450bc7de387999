/*
 * Keeps one trial's plot layout at one site as an in-memory grid, loads it from the stores and
 * edits it. loadGrid reads the master dataset's dimensions, the plots and the trial's treatments,
 * sizes the grid from the highest row and column positions, and places each plot in one cell or
 * across a span of rows. Each edit (inserting or removing a line of cells, clearing or adding a
 * plot) changes plotGrid in place, renumbers and repositions plots as the trial's settings
 * require, and passes the changed copies to the plot store through notifyChanges. Counts and
 * loading state are exposed as StateFlows, and the change listener runs on the main thread.
 */
package app.plot

import app.chart.DatasetWithDetails
import app.dataset.dimension.DatasetDimensionMetaPair
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import layout.PlotOrdering
import layout.StartingCorner
import analytics.tracking.AnalyticEvent
import analytics.tracking.Logger
import app.models.DatasetDimensionMetaModel
import app.models.EntryDimensionModel
import app.models.PlotModel
import app.models.SyncState
import app.models.TreatmentModel
import app.models.TreatmentDimensionModel
import app.models.TrialModel
import app.models.BrameTorModel
import app.models.DatasetModel
import app.models.DimensionMetaModel
import app.models.DimensionModel
import app.mapping.DatasetDimensionMetaMapping
import app.core.IdGenerator
import app.core.MessageKey
import app.core.MessageResolver
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.RateLimitDao
import app.inappmessaging.storage.SetDao

class PlotGridModel(
    private val datasetStore: SetDao,
    private val plotStore: AnalyticsDao,
    private val treatmentStore: RateLimitDao,
    private val uuidProvider: IdGenerator,
    private val stringProvider: MessageResolver,
    private val logger: Logger,
    private val trial: TrialModel,
    private val siteId: String,
    private var masterDataset: DatasetWithDetails,
    private val dispatcher: CoroutineDispatcher,
) {
    /**
     * SupervisorJob keeps the scope alive after a failed launch, so later refresh calls still run.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())
    /**
     * Int.MAX_VALUE means no plot number has been seen yet. placePlotsByCell lowers it, and
     * fillVacantPlots starts numbering from it.
     */
    private var lowestPlotNumber = Int.MAX_VALUE
    /**
     * notifyChanges compares this with the grid's current maximum and then sets it to that
     * maximum.
     */
    private var highestPlotNumber = 1

    private val _loadingFlow = MutableStateFlow(false)
    private val isLoading: StateFlow<Boolean> = _loadingFlow.asStateFlow()

    /**
     * Plots from the last successful load; null before the first load.
     */
    private val loadedPlots = MutableStateFlow<List<PlotModel>?>(null)

    /**
     * Set only by loadGrid, to at least 1. Inserts and removals leave it as it is, and
     * nextPlotOrder and mapPlotRow read it.
     */
    private val _rowCountFlow = MutableStateFlow(0)
    private val rowCount: StateFlow<Int> = _rowCountFlow.asStateFlow()

    /**
     * Set only by loadGrid, to at least 1. Inserts and removals leave it as it is, and
     * nextPlotOrder and mapPlotColumn read it.
     */
    private val _columnCountFlow = MutableStateFlow(0)
    private val columnCount: StateFlow<Int> = _columnCountFlow.asStateFlow()

    /**
     * Treatments keyed by id; null before the first load. An empty map makes getDataProvider
     * choose OptionsDimensionGrid.
     */
    private val treatments = MutableStateFlow<Map<String, TreatmentModel>?>(null)
    private val treatmentValues = MutableStateFlow<List<TreatmentDimensionModel>?>(null)

    /**
     * The master dataset's dimension metas with the dimension values of each, as the dataset store
     * gives them. Until the first load the values are empty.
     */
    private var dimensionDetails: List<Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>>> =
        masterDataset.datasetDimensionMetaToDimensionMetas.map { Triple(it.first, it.second, emptyList()) }

    // Outer list holds the rows, each inner list the plots by column position
    private val plotGrid = MutableStateFlow<MutableList<MutableList<PlotModel?>>?>(null)

    val columnCountFlow: StateFlow<Int> get() = columnCount

    val trialName: String
        get() = trial.name

    val plotCount: Int
        get() {
            // Multiplies the outer list's size by the first inner list's size, so all inner lists
            // are taken to be the same length.
            val rows = plotGrid.value ?: return 0
            val colCount = rows.first().size
            return rows.size * colCount
        }

    /**
     * Reads the 0-based index column by column. With rowCount 3, index 7 gives row 7 % 3 = 1 and
     * column 7 / 3 = 2 (0-based). An index past the grid gives null.
     */
    fun getPlotByIndex(index: Int): PlotModel? {
        if (rowCount.value == 0) return null
        if (columnCount.value == 0) return null
        val row = index % rowCount.value
        val column = index / rowCount.value
        return plotGrid.value?.getOrNull(row)?.getOrNull(column)
    }

    /**
     * Positions are 1-based. Any position outside the grid, or a grid that has not been loaded,
     * gives null.
     */
    fun getPlot(row: Int, column: Int): PlotModel? {
        return plotGrid.value?.getOrNull(row - 1)?.getOrNull(column - 1)
    }

    /**
     * Builds a fresh provider on each call from the current treatments and dimensionDetails. It is
     * the trial-specific model when at least one treatment is loaded, and the options grid
     * otherwise.
     */
    fun getDataProvider(): DimensionGridModel {
        val treatmentMap = treatments.value
        val useTreatment = !treatmentMap.isNullOrEmpty()
        val dimensionsMetas = dimensionDetails
        // Maps each dataset dimension meta id to the dimension values loaded for it.
        val idMap = dimensionsMetas.associate {
            it.first.id to it.third
        }
        val dimensions = dimensionsMetas.map {
            DatasetDimensionMetaPair(it.first, it.second)
        }

        return if (useTreatment) {
            TrialPlotGridModel(
                TrialPlotDetailsProvider(
                    treatments.value?.values?.toList() ?: emptyList(),
                    treatmentValues.value ?: emptyList(),
                    dimensions
                ),
                stringProvider,
                idMap,
                dimensions,
                siteId
            )
        } else {
            OptionsDimensionGrid(trial.canEdit, idMap, dimensions, siteId)
        }
    }

    /**
     * Joins the parts with ", " in this order: treatment, reference dimension, then each required
     * non-site dimension in dimensionDetails order.
     */
    fun describePlot(plot: PlotModel): String {
        val descriptions = mutableListOf<String>()

        plot.treatmentId?.let { treatmentId ->
            treatments.value?.get(treatmentId)?.name?.let { treatmentName ->
                val key = stringProvider.getString(MessageKey.TREATMENT)
                descriptions.add("$key: $treatmentName")
            }
        }

        // The reference value is looked up among the values of every dimension meta. A plot whose
        // id matches none of them gets no reference part.
        plot.referenceDimensionId?.let { refDimId ->
            dimensionDetails
                .flatMap { it.third }
                .find { it.id == refDimId }?.let { value ->
                    val prefix = stringProvider.getString(MessageKey.REFERENCE_DIMENSION_PREFIX)
                    descriptions.add("$prefix: ${value.name}")
                }
        }

        for ((datasetDimensionMeta, dimensionMeta, dimensionValues) in
        dimensionDetails) {
            if (!datasetDimensionMeta.isRequired || dimensionMeta.isSite) continue
            // first throws if the plot has no entry for a required non-site dimension meta, or if
            // that entry's value is not among the loaded values.
            val dimensionId = plot.dimensions.first { it.dimensionMetaId == dimensionMeta.id }.dimensionId
            val value = dimensionValues.first { it.id == dimensionId }
            descriptions.add("${dimensionMeta.name}: ${value.name}")
        }

        return descriptions.joinToString(", ")
    }

    val rowCountFlow: StateFlow<Int> get() = rowCount

    /**
     * Returns the dataset dimension meta of the first site dimension, or null when none is a site.
     */
    fun getSiteDataset(): DatasetDimensionMetaModel? {
        return dimensionDetails
            .find { it.second.isSite }?.first
    }

    val firstDimensionId: Int
        get() = trial.id

    val loadingFlow: StateFlow<Boolean> get() = isLoading

    /**
     * Manual plot designs put each plot in exactly one cell; all other designs let a plot fill
     * consecutive rows.
     */
    private fun layoutGrid(cells: List<PlotModel>, rows: Int, cols: Int) {
        if (trial.isManualPlotDesign()) {
            placePlotsByCell(cells, rows, cols)
        } else {
            placePlotsBySpan(cells, rows, cols)
        }
    }

    private fun placePlotsByCell(cells: List<PlotModel>, rows: Int, cols: Int) {
        val matrix = MutableList(rows) { MutableList<PlotModel?>(cols) { null } }
        for (cell in cells) {
            // A missing position counts as 1. When two plots share a cell, the later one in the
            // list wins.
            val r = (cell.rowPosition ?: 1) - 1
            val c = (cell.columnPosition ?: 1) - 1
            matrix[r][c] = cell
        }
        plotGrid.value = matrix
        for (row in matrix) {
            for (plot in row) {
                plot?.let {
                    // lowestPlotNumber tracks the lowest plot number and highestPlotNumber the highest. Both
                    // fields are compared with their earlier values, not reset here.
                    lowestPlotNumber = minOf(lowestPlotNumber, it.number)
                    highestPlotNumber = maxOf(highestPlotNumber, it.number)
                }
            }
        }
        // Keeps the start at 1 when no plot was placed, so fillVacantPlots numbers from 1.
        if (lowestPlotNumber == Int.MAX_VALUE) lowestPlotNumber = 1
    }

    // A plot covers `length` consecutive rows starting at its row position
    private fun placePlotsBySpan(cells: List<PlotModel>, rows: Int, cols: Int) {
        val matrix = MutableList(rows) { MutableList<PlotModel?>(cols) { null } }
        for (cell in cells) {
            val r = (cell.rowPosition ?: 1) - 1
            val c = (cell.columnPosition ?: 1) - 1
            for (i in 0 until cell.length) {
                val rowIndex = r + i
                // Cells below the grid are dropped. A plot at row position 2 with length 3 in a
                // 3-row grid fills rows 2 and 3 only.
                if (rowIndex in 0..<rows) {
                    matrix[rowIndex][c] = cell
                }
            }
        }
        plotGrid.value = matrix
    }

    /**
     * Loads on the model's dispatcher, then calls onFinish on the main thread. onFinish also runs
     * after a failed load, because loadGrid catches the failure itself.
     */
    fun refresh(onFinish: () -> Unit) {
        scope.launch {
            loadGrid()
            withContext(Dispatchers.Main) {
                onFinish()
            }
        }
    }

    /**
     * Proceeds only when no inner list holds a plot at index rowNumber - 1. It then removes that
     * index from every inner list. When a plot is found, onFinish is not called.
     */
    fun removeRow(rowNumber: Int, onFinish: () -> Unit) {
        if (!isColumnEmpty(rowNumber)) return
        plotGrid.value?.let { rows ->
            for (row in rows) {
                row.removeAt(rowNumber - 1)
            }
        }
        finish(onFinish)
    }

    /**
     * Uses get rather than getOrNull, so an out-of-range position throws, and an unloaded grid
     * gives true.
     */
    fun isPlotEmpty(row: Int, column: Int): Boolean {
        return plotGrid.value?.get(row - 1)?.get(column - 1) == null
    }

    /**
     * Note the argument order, column before row. Only a plot flagged isCustomerPlot is cleared;
     * otherwise the method returns without calling onFinish.
     */
    fun clearPlot(column: Int, row: Int, onFinish: () -> Unit) {
        if (!isPlotLocked(row, column)) return
        val updates = mutableSetOf<PlotModel>()
        // The deleted copy keeps DRAFT state when it had it and is COMMITTED otherwise, and it
        // goes to the store through updates.
        plotGrid.value?.get(row - 1)?.let { items ->
            items[column - 1]?.let { old ->
                updates.add(old.copy(
                    state = if (old.state == SyncState.DRAFT) SyncState.DRAFT else SyncState.COMMITTED,
                    isDeleted = true)
                )
            }
        }
        // The cell is emptied before renumbering, so the remaining plots close the gap left by the
        // cleared number.
        plotGrid.value?.get(row - 1)?.set(column - 1, null)
        fillVacantPlots(updates)
        notifyChanges(updates)
        onFinish()
    }

    fun isPlotLocked(row: Int, column: Int): Boolean {
        return getPlot(row, column)?.isCustomerPlot ?: false
    }

    /**
     * Removes a whole inner list, and only when every cell in it is empty.
     */
    fun removeColumn(columnNumber: Int, onFinish: () -> Unit) {
        if (!isRowEmpty(columnNumber)) return
        plotGrid.value?.removeAt(columnNumber - 1)
        finish(onFinish)
    }

    /**
     * Takes a 1-based index into the outer list. An unloaded grid gives false, and an index
     * outside the list throws.
     */
    fun isRowEmpty(row: Int): Boolean {
        val rows = plotGrid.value ?: return false
        for (cell in rows[row - 1]) {
            if (cell != null) return false
        }
        return true
    }

    /**
     * Checks index column - 1 in every inner list. An unloaded grid gives false, and an index
     * outside any inner list throws.
     */
    fun isColumnEmpty(column: Int): Boolean {
        val rows = plotGrid.value ?: return false
        for (row in rows) {
            if (row[column - 1] != null) return false
        }
        return true
    }

    /**
     * Adds an empty cell at index rowNumber - 1 in every inner list, shifting later cells by one
     * before finish renumbers them.
     */
    fun insertRow(rowNumber: Int, onFinish: () -> Unit) {
        plotGrid.value?.let {
            for (row in it) {
                row.add(rowNumber - 1, null)
            }
        }
        finish(onFinish)
    }

    /**
     * Builds and stores the new plot, rereads the dataset details, places the plot, renumbers, and
     * reports success or failure through onFinish. Any exception is logged and reported as false.
     */
    fun updatePlot(dataProvider: DimensionGridModel, column: Int, row: Int, onFinish: (Boolean) -> Unit) {
        try {
            val plot = buildPlot(dataProvider, column, row)
            val updates = mutableSetOf<PlotModel>()
            plotStore.addAll(listOf(plot))
            var newPlot = plot
            if (trial.hasCustomPlotNumbers) {
                // One above the highest number in the grid; the plot is stored
                // before this number is assigned.
                newPlot = newPlot.copy(number = maxRowNumber() + 1)
                updates.add(newPlot)
            }
            val datasetDetails = loadDatasetDetails()
            // The master dataset and dimensionDetails are replaced with what the store reads now,
            // so values added while building the plot appear in later providers and descriptions.
            masterDataset = masterDataset.copy(
                datasetDetails.first,
                datasetDetails.second.first.map { DatasetDimensionMetaMapping(it.first, it.second) },
                datasetDetails.second.second.toList()
            )
            dimensionDetails = datasetDetails.second.first
            // If the grid was never loaded, the plot is stored but not placed.
            plotGrid.value?.get(row - 1)?.set(column - 1, newPlot)
            // With custom plot numbers reindexRows returns at once, so updates holds only the
            // renumbered new plot.
            reindexRows(updates)
            notifyChanges(updates)
            onFinish(true)
        } catch (e: Exception) {
            logger.logError(e)
            logger.log(AnalyticEvent.plotCreationFailed(e, trial.id, siteId))
            onFinish(false)
        }
    }

    fun insertColumn(columnNumber: Int, onFinish: () -> Unit) {
        // The new inner list is sized like the others, or by columnCount (the count from the last
        // load) when there are none.
        plotGrid.value?.let {
            it.add(columnNumber - 1, MutableList<PlotModel?>(it.firstOrNull()?.size ?: columnCount.value) { null })
        }
        finish(onFinish)
    }

    suspend fun loadGrid() {
        // Runs on the model's dispatcher, and only setLoading switches to the main thread.
        withContext(dispatcher) {
            setLoading(true)
            try {
                dimensionDetails = loadDatasetDetails().second.first
                // first throws when no dimension meta is a site. The catch below logs this, and
                // plotGrid keeps its earlier value.
                val siteDimensionId = dimensionDetails
                    .first { it.second.isSite }.first.order
                val dimensionIds = dimensionDetails
                    .associate { it.first.order to it.second.id }
                val result = plotStore.listAnalyticsById(trial.id, siteDimensionId, dimensionIds, siteId)
                loadedPlots.value = result
                // Both counts start at 1, so an empty result gives a 1 by 1 grid, and positions of
                // 0 or null never lower them.
                var columns = 1
                var rows = 1
                for (plot in result) {
                    columns = maxOf(plot.columnPosition ?: 0, columns)
                    rows = maxOf(plot.rowPosition ?: 0, rows)
                }
                _columnCountFlow.value = columns
                _rowCountFlow.value = rows
                @Suppress("UNCHECKED_CAST")
                val treatmentList = treatmentStore.listLimitsById(trial.id) as List<TreatmentModel>
                treatments.value = treatmentList.associateBy { it.id }
                @Suppress("UNCHECKED_CAST")
                treatmentValues.value = treatmentStore.listLimitsByIds(treatmentList.map { it.id }) as List<TreatmentDimensionModel>
                // Layout comes last, after the counts and treatments are set, and uses the same
                // row and column sizes just published.
                layoutGrid(result, rows, columns)
            } catch (e: Exception) {
                logger.logError(e)
                logger.log(AnalyticEvent.plotLayoutLoadFailed(e, trial.id, siteId))
            } finally {
                // Runs in finally, so the loading flag is cleared even when the load fails.
                setLoading(false)
            }
        }
    }

    /**
     * Both the flag change and the listener call run on the main thread.
     */
    private suspend fun setLoading(loading: Boolean) {
        withContext(Dispatchers.Main) {
            _loadingFlow.value = loading
            onChangeListener?.invoke()
        }
    }

    private var onChangeListener: (() -> Unit)? = null

    /**
     * The screen showing this grid; it is told, on the main thread, each time loading starts or
     * ends.
     */
    fun setOnChangeListener(listener: () -> Unit) {
        onChangeListener = listener
    }

    fun getPlotSpan(index: Int): Int {
        // A plot's length is its span; an empty cell counts as 1.
        return getPlotByIndex(index)?.length ?: 1
    }

    // Renumbers all plots consecutively from the lowest known number, in their current order
    private fun fillVacantPlots(updates: MutableSet<PlotModel>) {
        // Sorting by number keeps the plots' relative order. With lowestPlotNumber at 3, numbers 3, 5, 9
        // become 3, 4, 5; only plots whose number changes are recorded.
        val items = (plotGrid.value?.flatten()?.filterNotNull() ?: emptyList()).sortedBy { it.number }
        // Starts at 1 when no lowest number has been recorded.
        var index = if (lowestPlotNumber == Int.MAX_VALUE) 1 else lowestPlotNumber
        for (cell in items) {
            if (cell.number != index) {
                val copy = cell.copy(number = index)
                updates.add(copy)
                // Matches by identity, because data class equality could match a different plot
                // with the same fields.
                plotGrid.value?.forEach { row ->
                    for (i in row.indices) if (row[i] === cell) row[i] = copy
                }
            }
            index++
        }
    }

    /**
     * reindexColumns reads the plots that reindexRows wrote back into the grid, so its copies
     * carry the new numbers too.
     */
    private fun finish(onFinish: () -> Unit) {
        val updates = mutableSetOf<PlotModel>()
        reindexRows(updates)
        reindexColumns(updates)
        notifyChanges(updates)
        onFinish()
    }

    /**
     * Builds a DRAFT plot from the provider's selected cells. The entries list the site dimension
     * first, then one entry per non-site meta, plus, for a treatment, that treatment's details.
     */
    private fun buildPlot(dataProvider: DimensionGridModel, column: Int, row: Int): PlotModel {
        val dimensionEntries = mutableListOf<EntryDimensionModel>()
        // In the trial model, cell 0 holds the treatment.
        val treatmentId = if (dataProvider is TrialPlotGridModel) {
            dataProvider.getCell(0).value?.idValue
        } else {
            null
        }
        dimensionEntries.add(
            EntryDimensionModel(
                dataProvider.siteDimension.first.order,
                dataProvider.siteDimension.first.dimensionMetaValue.idValue.toInt(),
                dataProvider.siteDimension.second
            )
        )
        if (dataProvider is TrialPlotGridModel && treatmentId != null) {
            val plots = dataProvider.getPlotsForTreatment(treatmentId)
            val datasetDimensionMetaMap = dataProvider.getTrialPlotMap()
            // Cells are read from index + 1 here, because cell 0 holds the treatment.
            dataProvider.filteredNonSiteMetas.forEachIndexed { index, meta ->
                val entryValue = dataProvider.getCell(index + 1).value?.idValue ?: ""
                dimensionEntries.add(
                    EntryDimensionModel(
                        meta.order,
                        meta.dimensionMetaValue.idValue.toInt(),
                        entryValue
                    )
                )
            }
            // Adds the treatment's fixed dimension values. Entries whose meta id is not in the
            // trial plot map are skipped.
            for (plot in plots) {
                val meta = datasetDimensionMetaMap[plot.datasetDimensionMetaId.toString()]
                if (meta != null) {
                    dimensionEntries.add(
                        EntryDimensionModel(
                            meta.order,
                            meta.dimensionMetaValue.idValue.toInt(),
                            plot.dimensionId
                        )
                    )
                }
            }
        } else {
            // Without a treatment, the cells line up with nonSiteMetas from index 0.
            dataProvider.nonSiteMetas.forEachIndexed { index, item ->
                val entryValue = dataProvider.getCell(index).value?.idValue ?: ""
                dimensionEntries.add(
                    EntryDimensionModel(
                        item.order,
                        item.dimensionMetaValue.idValue.toInt(),
                        entryValue
                    )
                )
            }
        }
        // Three fresh ids are drawn; dashes are removed from the first and third.
        return PlotModel(
            uuidProvider.newUuid().replace("-", ""),
            dataProvider.filterText,
            0,
            1,
            column,
            row,
            SyncState.DRAFT,
            true,
            true,
            false,
            uuidProvider.newUuid(),
            uuidProvider.newUuid().replace("-", ""),
            treatmentId,
            dimensionEntries,
            firstDimensionId,
            masterDataset.dataset.id,
        )
    }

    /**
     * Bottom starting corners count rows from the bottom. With rowCount 4, row 1 maps to 4 and row
     * 4 maps to 1.
     */
    private fun mapPlotRow(row: Int): Int {
        return if (trial.startingCorner == StartingCorner.BOTTOM_LEFT.value ||
            trial.startingCorner == StartingCorner.BOTTOM_RIGHT.value
        ) {
            rowCount.value - (row - 1)} else row
    }

    // Plot number of a grid cell for the trial's plot ordering and starting corner
    private fun nextPlotOrder(row: Int, column: Int): Int {
        // With the default ordering, plots are numbered row by row: column + (row - 1) *
        // columnCount. Rows and columns are first mapped for the starting corner, and counts come
        // from the last load.
        return when (trial.walkOrder) {
            // Numbers plots column by column. With rowCount 3, row 2 in column 2 gets 2 + 1 * 3 =
            // 5.
            PlotOrdering.TOP_DOWN.value -> mapPlotRow(row) + (mapPlotColumn(column) - 1) * rowCount.value
            // Odd rows run left to right and even rows right to left. With columnCount 4, row 2
            // column 1 gets 8 and row 2 column 4 gets 5.
            PlotOrdering.ZIG_ZAG_HORIZONTAL.value -> {
                val mappedRow = mapPlotRow(row)
                if (mappedRow % 2 == 1) {
                    mapPlotColumn(column) + (mappedRow - 1) * columnCount.value
                } else {
                    mappedRow * columnCount.value - mapPlotColumn(column) + 1
                }
            }
            // Odd columns run downward and even columns upward. With rowCount 3, column 2 row 1
            // gets 6.
            PlotOrdering.ZIG_ZAG_VERTICAL.value -> {
                val mappedColumn = mapPlotColumn(column)
                if (mappedColumn % 2 == 1) {
                    mapPlotRow(row) + (mappedColumn - 1) * rowCount.value
                } else {
                    mappedColumn * rowCount.value - mapPlotRow(row) + 1
                }
            }
            // Pairs of rows are numbered together. With columnCount 3, rows 1 and 2 read 1,3,5 and
            // 2,4,6; rows 3 and 4 read 11,9,7 and 12,10,8 from left to right.
            PlotOrdering.HORIZONTAL_2ROWS.value -> {
                val mappedRow = mapPlotRow(row)
                val mappedColumn = mapPlotColumn(column)
                when (mappedRow % 4) {
                    1 -> mappedColumn * 2 - 1 + (mappedRow - 1) * columnCount.value
                    2 -> mappedColumn * 2 + (mappedRow - 2) * columnCount.value
                    3 -> mappedRow * columnCount.value - mappedColumn + 1 + columnCount.value - mappedColumn
                    else -> (mappedRow - 1) * columnCount.value - mappedColumn + 1 + columnCount.value -
                        mappedColumn + 1
                }
            }
            else -> mapPlotColumn(column) + (mapPlotRow(row) - 1) * columnCount.value
        }
    }

    /**
     * Right starting corners count columns from the right. With columnCount 5, column 1 maps to 5.
     */
    private fun mapPlotColumn(column: Int): Int {
        return if (trial.startingCorner == StartingCorner.TOP_RIGHT.value ||
            trial.startingCorner == StartingCorner.BOTTOM_RIGHT.value
        ) {
            columnCount.value - (column - 1)} else column
    }

    // Brings each plot's stored row and column position in line with its place in the grid
    private fun reindexColumns(updates: MutableSet<PlotModel>) {
        // An unloaded grid is left alone.
        val rows = plotGrid.value ?: return
        var r = 1
        for (row in rows) {
            for (idx in row.indices) {
                val plot = row[idx] ?: continue
                val column = idx + 1
                // Only plots whose stored position differs from their grid cell are copied; a plot
                // already in place is left as it is.
                if (plot.rowPosition != r || plot.columnPosition != column) {
                    val copy = plot.copy(
                        columnPosition = column,
                        rowPosition = r,
                        state = if (plot.state == SyncState.DRAFT) SyncState.DRAFT else SyncState.COMMITTED
                    )
                    row[idx] = copy
                    updates.add(copy)
                }
            }
            r++
        }
    }

    // Highest plot number among the plots in the grid
    private fun maxRowNumber(): Int {
        // Empty cells are skipped. For [7, 3, empty, 9] this gives 9; a null grid or a grid
        // without plots gives 0.
        return plotGrid.value?.flatten()?.filterNotNull()?.map { it.number }?.maxOrNull() ?: 0
    }

    /**
     * If the grid's maximum is now 12 and highestPlotNumber was 10, setAnalyticsFlags gets start
     * 11 and count 2. A lower maximum gives a negative count.
     */
    private fun notifyChanges(updates: MutableSet<PlotModel>) {
        val maxRow = maxRowNumber()
        if (highestPlotNumber != maxRow) {
            plotStore.setAnalyticsFlags(trial.id, highestPlotNumber + 1, maxRow - highestPlotNumber)
            highestPlotNumber = maxRow
        }
        // The changed copies go to removeAnalyticsByIds after the number range is handled.
        plotStore.removeAnalyticsByIds(updates)
    }

    /**
     * Renumbers every placed plot by its grid cell with nextPlotOrder, then closes gaps with
     * fillVacantPlots. With custom plot numbers, the method returns before either step.
     */
    private fun reindexRows(updates: MutableSet<PlotModel>) {
        if (trial.hasCustomPlotNumbers) return
        plotGrid.value?.let { rows ->
            var r = 1
            for (row in rows) {
                for (idx in row.indices) {
                    val plot = row[idx] ?: continue
                    val position = nextPlotOrder(r, idx + 1)
                    if (plot.number != position) {
                        val copy = plot.copy(number = position)
                        row[idx] = copy
                        updates.add(copy)
                    }
                }
                r++
            }
        }
        fillVacantPlots(updates)
    }

    /**
     * The master dataset's details (the dataset, its dimension metas each with its dimension values,
     * and its measurement metas) as the dataset store reads them now.
     */
    @Suppress("UNCHECKED_CAST")
    private fun loadDatasetDetails() = datasetStore.getSetInfo(masterDataset.dataset.id)
        as Pair<DatasetModel, Pair<List<Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>>>, Collection<BrameTorModel>>>

    fun isSplitGrid(): Boolean {
        // True for manual plot designs that are not in the preview state.
        return trial.isManualPlotDesign() && !trial.isPreviewState()
    }
}
