/*
 * Holds a dataset's hierarchy level and its count of extra dimensions.
 */
package dataset.layout

data class DatasetHierarchyInfo(
  val level: HierarchyLevel,
  val additionalDimensionCount: Int,
)
