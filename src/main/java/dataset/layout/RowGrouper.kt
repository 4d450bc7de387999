/*
 * Builds the grid's column groups. splitDatasetsByKind sorts datasets into fixed TRIAL, SITE and
 * PLOT buckets plus one numbered group per distinct set of dimension ids. groupRows then merges
 * each group's visible column indexes with row indexes from rowIndexesFor, drops groups that have
 * no rows or no columns, and sorts the rest by hierarchy level, extra dimension count and lowest
 * dataset order.
 */
package dataset.layout

import androidx.compose.ui.util.fastForEachIndexed
import app.chart.DatasetWithDetails
import app.chart.GridColumn
import app.trial4.ColumnGroup
import app.trial4.GridRow

class RowGrouper : RowGroupingStrategy {

  override fun rowIndexesFor(
    datasetWithDetails: DatasetWithDetails,
    gridRows: List<GridRow>,
  ): List<RowIndex> {
    val requiredDimensions = datasetWithDetails.dimensionMetaMappings.map { it.first }

    // A PLOT-level dataset is repeated for every row.
    if (requiredDimensions.any { it.shouldBeUsedForPlot }) {
      return gridRows.indices.toList()
    }

    // this implementation is using plot dimensions to determine rowIndexes
    val rows = mutableListOf<RowIndex>()
    val plotDimensions = ArrayList<DimensionId>()
    for ((datasetDimensionMeta, dimensionMeta) in datasetWithDetails.dimensionMetaMappings) {
      if (!datasetDimensionMeta.isRequired) continue
      plotDimensions.add(dimensionMeta.id)
    }

    // Each row is keyed by the slugs of those of its dimensions that the dataset requires, and it
    // reuses the index of the first row with an equal key. Example: keys [a], [a], [b] give [0, 0,
    // 2]. With no required dimensions every key is empty, so every row maps to 0.
    val rowKeys = mutableMapOf<List<PlotId?>, RowIndex>()
    var currentRowIndex = 0
    gridRows.forEach { row ->
      val rowKey = mutableListOf<PlotId?>()
      row.key.dimensions.forEach { row ->
        if (plotDimensions.contains(row.plotDimension.id)) {
          rowKey.add(row.plotDimension.slug)
        }
      }
      val index = rowKeys.getOrPut(rowKey) {
        currentRowIndex
      }

      rows.add(index)

      ++currentRowIndex
    }

    return rows
  }

  override fun groupRows(
    datasetsWithDetails: List<DatasetWithDetails>,
    gridColumns: List<GridColumn>,
    gridRows: List<GridRow>,
  ): List<ColumnGroup> {
    val grouped = splitDatasetsByKind(datasetsWithDetails)
    val rowIndexesPerDataset = buildRowIndexes(datasetsWithDetails, gridRows)
    val visibleColumnPerDataset = buildVisibleColumns(gridColumns)

    // This is shared across groups and only ever overwritten. Groups are visited in map insertion
    // order, TRIAL, SITE and PLOT first, so an OTHER group sees the site dimension found in any
    // earlier group.
    var siteDimensionId: DimensionId? = null
    return grouped.flatMap { (key, datasetsInGroup) ->
      val info = determineHierarchyInfo(key, datasetsInGroup)
      val allDimensions = mutableSetOf<DimensionId>()
      val columns = mutableSetOf<ColumnIndex>()
      val rows = mutableSetOf<RowIndex>()
      var isAncestor = false
      var minimumOrderOfDatasets: Int = Int.MAX_VALUE
      for (dataset in datasetsInGroup) {
        minimumOrderOfDatasets = minOf(dataset.datasetSource.order, minimumOrderOfDatasets)
        dataset.dimensionMetaMappings.forEach { (_, dimensionMeta) ->
          if (dimensionMeta.isSite) {
            siteDimensionId = dimensionMeta.id
          }

          // Once any mapping in the group has a site dimension, the group stays marked as an
          // ancestor.
          if (isAncestor || dimensionMeta.isSite) {
            isAncestor = true
          }
          allDimensions += dimensionMeta.id
        }
        columns += visibleColumnPerDataset[dataset.datasetSource.id].orEmpty()
        rows += rowIndexesPerDataset[dataset.datasetSource.id].orEmpty()
      }

      // PLOT groups keep all their dimension ids and SITE and TRIAL keep none. Other groups add
      // the last seen site dimension id, or -1 when none has been seen.
      val filteredDimensions = when (key) {
        PLOT -> {
          allDimensions
        }

        SITE, TRIAL -> {
          emptySet()
        }

        else -> {
          // always include the site dimension
          allDimensions + (siteDimensionId ?: -1)
        }
      }

      val columnGroup = ColumnGroup(
        columnIndexes = columns,
        rowIndexes = rows.toList().sorted(),
        relevantDimensions = filteredDimensions,
        hierarchyLevel = info.level.ordinal,
        additionalDimensions = info.additionalDimensionCount,
        minimumOrderOfDatasets,
        isAncestor,
      )
      listOf(columnGroup)
    }
      .filter {
        // The fixed TRIAL, SITE and PLOT buckets are always created, so empty or fully hidden ones
        // are dropped here.
        it.rowIndexes.isNotEmpty() && it.columnIndexes.isNotEmpty()
      }
      .sortedWith(
        compareBy(
          ::primaryKey,
          ::secondaryKey,
          ::tertiaryKey,
        ),
      )
  }

  /**
   * Sort in ascending order of hierarchy level.
   * When two groups have the same hierarchy level,
   * the group with fewer additional dimensions comes first.
   */
  private fun primaryKey(group: ColumnGroup) = group.hierarchyLevel
  private fun secondaryKey(group: ColumnGroup) = group.additionalDimensions
  private fun tertiaryKey(group: ColumnGroup) = group.minimumOrderOfDatasets

  /**
   * Fixed groups report zero extra dimensions. Other groups take the info of their first dataset;
   * every member of such a group has the same set of dimension ids.
   */
  private fun determineHierarchyInfo(
    groupKey: String,
    datasets: List<DatasetWithDetails>,
  ): DatasetHierarchyInfo = when (groupKey) {
    PLOT -> DatasetHierarchyInfo(HierarchyLevel.PLOT, 0)
    SITE -> DatasetHierarchyInfo(HierarchyLevel.SITE, 0)
    TRIAL -> DatasetHierarchyInfo(HierarchyLevel.TRIAL, 0)
    else -> datasets.firstOrNull()?.let { DatasetComparator.infoFor(it) }
      ?: DatasetHierarchyInfo(HierarchyLevel.TRIAL, 0)
  }

  fun splitDatasetsByKind(datasetsWithDetails: List<DatasetWithDetails>): Map<String, List<DatasetWithDetails>> {
    val result = mutableMapOf(
      TRIAL to mutableListOf<DatasetWithDetails>(),
      SITE to mutableListOf(),
      PLOT to mutableListOf(),
    )

    val otherGroups = mutableMapOf<Set<DimensionId?>, MutableList<DatasetWithDetails>>()
    for (datasetWithDetails in datasetsWithDetails) {
      val dimensionMetas = datasetWithDetails.dimensionMetaMappings.map { it.first }

      val containsPlot = dimensionMetas.any { it.shouldBeUsedForPlot }
      // This is true only for non-empty mappings in which every dimension is a site. The plot
      // check comes first, so a plot dataset with a site dimension still lands in PLOT.
      val onlySite =
        datasetWithDetails.dimensionMetaMappings
          .map { it.second }
          .let { it.isNotEmpty() && it.all { d -> d.isSite } }

      when {
        containsPlot -> result[PLOT]?.add(datasetWithDetails)
        onlySite -> result[SITE]?.add(datasetWithDetails)
        dimensionMetas.isEmpty() -> result[TRIAL]?.add(datasetWithDetails)
        else -> {
          // The key is a set of ids, so datasets that map the same dimension ids share a group
          // whatever their mapping order.
          val key = datasetWithDetails.dimensionMetaMappings.map { it.second.id }.toSet()
          otherGroups.getOrPut(key) { mutableListOf() }.add(datasetWithDetails)
        }
      }
    }

    var enumerator = 1
    for ((_, list) in otherGroups) {
      // Numbered groups are named OTHER_GROUP_1, OTHER_GROUP_2 and so on, in the order their key
      // was first seen.
      result["$OTHER_CATEGORY$enumerator"] = list
      ++enumerator
    }

    return result
  }

  private fun buildRowIndexes(
    datasetsWithDetails: List<DatasetWithDetails>,
    gridRows: List<GridRow>,
  ): MutableMap<DatasetId, List<RowIndex>> {
    val rowsPerDataset = mutableMapOf<Int, List<RowIndex>>()
    // Precompute row indexes
    datasetsWithDetails.forEach { datasetWithDetails ->
      rowsPerDataset[datasetWithDetails.datasetSource.id] = rowIndexesFor(datasetWithDetails, gridRows)
    }
    return rowsPerDataset
  }

  private fun buildVisibleColumns(gridColumns: List<GridColumn>): MutableMap<DatasetId, MutableSet<ColumnIndex>> {
    // dataset.id: visible column indices
    val visibleColumns = mutableMapOf<DatasetId, MutableSet<ColumnIndex>>()
    gridColumns.fastForEachIndexed { columnIndex, column ->
      if (!column.isVisible) return@fastForEachIndexed
      val columns = visibleColumns.getOrPut(column.dataset.id) { mutableSetOf() }
      columns += columnIndex
    }

    return visibleColumns
  }

  private companion object {
    const val TRIAL = "TRIAL"
    const val SITE = "SITE"
    const val PLOT = "PLOT"
    const val OTHER_CATEGORY = "OTHER_GROUP_"
  }
}
