/*
 * Orders datasets by the ordinal of their hierarchy level, then by how many extra dimensions they
 * carry, then by their own order field. It uses hierarchy info computed up front from each
 * dataset's dimension mappings.
 */
package dataset.layout

import app.chart.DatasetWithDetails
import app.models.DatasetModel

class DatasetComparator(datasetsWithDetails: List<DatasetWithDetails>) : Comparator<DatasetModel> {

  // id -> info
  private val levelsByDataset: Map<Int, DatasetHierarchyInfo> =
    datasetsWithDetails.associate { details -> details.datasetSource.id to infoFor(details) }

  /**
   * An id missing from the constructor list falls back to TRIAL with no extra dimensions; if
   * several entries share an id, the last one wins.
   */
  fun levelInfoFor(id: Int): DatasetHierarchyInfo = levelsByDataset[id] ?: DEFAULT_INFO

  fun compareDatasets(a: DatasetModel, b: DatasetModel): Int {
    val aLevel = levelInfoFor(a.id)
    val bLevel = levelInfoFor(b.id)

    val levelComparison = aLevel.level.ordinal.compareTo(bLevel.level.ordinal)
    if (levelComparison != 0) return levelComparison

    val depthComparison = aLevel.additionalDimensionCount.compareTo(bLevel.additionalDimensionCount)
    if (depthComparison != 0) return depthComparison

    return a.order.compareTo(b.order)
  }

  override fun compare(o1: DatasetModel, o2: DatasetModel): Int = compareDatasets(o1, o2)

  companion object {
    private val DEFAULT_INFO = DatasetHierarchyInfo(level = HierarchyLevel.TRIAL, additionalDimensionCount = 0)

    fun infoFor(details: DatasetWithDetails): DatasetHierarchyInfo {
      val mappings = details.dimensionMetaMappings
      // The checks run PLOT, then SITE, then TRIAL, so a dataset with both a plot and a site
      // dimension is PLOT. The depth counts the mappings that don't match the chosen level: one
      // site dimension plus two others gives SITE with 2.
      if (mappings.isEmpty()) {
        return DatasetHierarchyInfo(level = HierarchyLevel.TRIAL, additionalDimensionCount = 0)
      }

      // PLOT
      if (mappings.any { it.first.shouldBeUsedForPlot }) {
        val depth = mappings.count { !it.first.shouldBeUsedForPlot }
        return DatasetHierarchyInfo(level = HierarchyLevel.PLOT, additionalDimensionCount = depth)
      }

      // SITE
      if (mappings.any { it.second.isSite }) {
        val depth = mappings.count { !it.second.isSite }
        return DatasetHierarchyInfo(level = HierarchyLevel.SITE, additionalDimensionCount = depth)
      }

      // TRIAL
      return DatasetHierarchyInfo(level = HierarchyLevel.TRIAL, additionalDimensionCount = mappings.size)
    }
  }
}
