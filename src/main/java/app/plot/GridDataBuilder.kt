/*
 * Loads a dataset and its trial's master dataset, queries the trial's plots and lays them out as
 * one grid per site. Plots outside the chosen dimension values are marked hidden. createGridData
 * resolves datasets and filters, splits plots by site, then calls buildGrid for each site.
 * buildGrid sizes a grid from stored plot positions, or from the replication count when positions
 * are missing.
 */
package app.plot

import kotlinx.coroutines.CoroutineDispatcher
import app.chart.DatasetWithDetails
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.SetDao
import app.mapping.DatasetDimensionMetaMapping
import app.models.BrameTorModel
import app.models.DatasetDimensionMetaModel
import app.models.DatasetModel
import app.models.DimensionMetaModel
import app.models.DimensionModel
import app.models.PlotModel
import kotlin.math.ceil
import kotlin.math.max

class GridDataBuilder(
    private val datasetStore: SetDao,
    private val plotStore: AnalyticsDao,
    private val dispatcher: CoroutineDispatcher
) {
    // Each dimension meta mapping is (dataset dimension meta, dimension meta, dimension models)
    fun createGridData(datasetId: Int, dimensionValues: List<String>): DatasetGridPair {
        val datasetModel = datasetStore.getSetInfo(datasetId) as DatasetInfo
        val details = DatasetWithDetails(
            datasetModel.first,
            datasetModel.second.first.map { DatasetDimensionMetaMapping(it.first, it.second, it.third) },
            datasetModel.second.second.toList()
        )

        // Filter values match dimension metas by position: the i-th value filters the i-th
        // mapping's meta id, so the list must not be longer than the mappings.
        val valueFilters = dimensionValues.mapIndexedNotNull { index, id ->
            val dimension = details.datasetDimensionMetaToDimensionMetas[index]
            dimension.second.id to id
        }.toMap()
        val masterId = datasetStore.getSetSize(details.dataset.trialId)?.toInt()
            ?: error("Master dataset not found for trial")
        // When the dataset is itself the master, its details are reused rather than loaded again.
        val masterDetails = if (masterId == datasetId) {
            details
        } else {
            val masterDatasetModel = datasetStore.getSetInfo(masterId) as DatasetInfo
            DatasetWithDetails(
                masterDatasetModel.first,
                masterDatasetModel.second.first.map { DatasetDimensionMetaMapping(it.first, it.second, it.third) },
                masterDatasetModel.second.second.toList()
            )
        }
        val dimensionLevels =
            details.datasetDimensionMetaToDimensionMetas.associate {
                it.first.internalOrder to it.second.id
            }
        val siteDimension = details.datasetDimensionMetaToDimensionMetas.find { it.second.isSite }

        val plots = plotStore.queryAnalytics(
            details.dataset.trialId,
            emptyMap<Int, String>(),
            null,
            dimensionLevels
        ) as List<PlotModel>

        val sharedDimensions = mutableListOf<DimensionModel>()
        // Site dimensions come from the master dataset. A site filter keeps only that site;
        // otherwise every site is kept. Plots are grouped by the id of their dimension at the
        // site's order.
        val data = masterDetails.datasetDimensionMetaToDimensionMetas.find { it.second.isSite }?.let { sd ->
            val filteredSiteId = valueFilters[sd.second.id]
            if (filteredSiteId != null) {
                sd.third.find {
                    it.id == filteredSiteId
                }?.let {
                    sharedDimensions.add(it)
                }
            } else {
                sharedDimensions.addAll(sd.third)
            }
            plots.groupBy { plot ->
                plot.dimensions.find { it.order == siteDimension?.first?.internalOrder }!!.dimensionId
            }
        } ?: emptyMap()
        // No site meta, or no plots, leaves the grouping empty and gives a single grid with no
        // site. Otherwise each kept site gets a grid, which is empty if the site has no plots.
        val grids = if (data.isEmpty()) {
            listOf(buildGrid(masterDetails, plots, null, valueFilters))
        } else {
            sharedDimensions.map {
                buildGrid(masterDetails, data[it.id] ?: emptyList(), it, valueFilters)
            }
        }
        return DatasetGridPair(
            GridData(grids), masterDetails
        )
    }

    private fun buildGrid(
        datasetWithDetails: DatasetWithDetails,
        plotModels: List<PlotModel>,
        sharedDimension: DimensionModel?,
        dimensionFilters: Map<Int, String>
    ): SiteGridDataModel {
        // The grid spans the largest 1-based row and column stored on any plot.
        var numberOfColumns = 0
        var numberOfRows = 0
        plotModels.forEach { plot ->
            numberOfColumns =
                max(
                    numberOfColumns,
                    plot.columnPosition ?: 0
                )
            numberOfRows =
                max(
                    numberOfRows,
                    plot.rowPosition ?: 0
                )
        }
        // Without stored positions, columns follow the replication dimension's size (the last such
        // meta, at least 1) and rows are rounded up. For example, 10 plots with 4 replicates give
        // 4 columns and 3 rows.
        if (numberOfColumns == 0 || numberOfRows == 0) {
            numberOfColumns = 1
            datasetWithDetails.datasetDimensionMetaToDimensionMetas.forEach {
                if (it.second.isReplication) {
                    numberOfColumns = it.third.size.coerceAtLeast(1)
                }
            }
            numberOfRows = ceil(plotModels.size.toFloat() / numberOfColumns).toInt()
        }
        val plotGrid = MutableList(numberOfRows) {
            MutableList<Any?>(numberOfColumns) { null }
        }
        var row = 0
        var column = 0
        // A plot is hidden when any of its dimensions is filtered to a different dimension id;
        // unfiltered dimensions never hide it.
        plotModels.forEach { plot ->
            val hide = plot.dimensions.any { dimension ->
                val filteredDimension = dimensionFilters[dimension.dimensionMetaId]
                filteredDimension != null && filteredDimension != dimension.dimensionId
            }
            // Stored positions are 1-based, hence the minus one.
            if (plot.columnPosition != null && plot.rowPosition != null) {
                plotGrid[plot.rowPosition - 1][plot.columnPosition - 1] = plot to hide
            } else {
                // Unplaced plots fill downward one column at a time: with 3 rows they go to (0,0),
                // (1,0), (2,0), then (0,1).
                plotGrid[row][column] = plot to hide
                row += 1
                if (row >= numberOfRows) {
                    row = 0
                    column += 1
                }
            }
        }
        // Each cell holds a plot paired with its hidden flag, or null when empty.
        return SiteGridDataModel(
            datasetWithDetails.dataset,
            sharedDimension,
            numberOfColumns,
            numberOfRows,
            plotGrid
        )
    }
}

/** What SetDao.getSetInfo gives (TrialDataRepository): the dataset, its dimension metas with their dimensions, its measurements. */
private typealias DatasetInfo =
    Pair<DatasetModel, Pair<List<Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>>>, Collection<BrameTorModel>>>
