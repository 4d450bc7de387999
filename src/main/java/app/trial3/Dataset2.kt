/*
 * Holds one Dataset row, with a nested DatasetAdapters bundle that converts its Int columns to
 * stored Long values.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

public data class Dataset2(
  public val id: Int,
  public val name: String,
  public val code: String,
  public val imageResolutionHeight: Int,
  public val imageResolutionWidth: Int,
  public val order: Int,
  public val shouldSkipDimensionSelection: Boolean,
  public val shouldForceSiteSelection: Boolean,
  public val canAddFact: Boolean,
  public val trialId: Int,
) {
  /**
   * Prints the class as Dataset, not Dataset2, listing every field in declaration order.
   */
  public override fun toString(): String =
      "Dataset(id=$id, name=$name, code=$code, imageResolutionHeight=$imageResolutionHeight" +
          ", imageResolutionWidth=$imageResolutionWidth, order=$order" +
          ", shouldSkipDimensionSelection=$shouldSkipDimensionSelection" +
          ", shouldForceSiteSelection=$shouldForceSiteSelection, canAddFact=$canAddFact, trialId=$trialId)"

  /**
   * Only the Int columns have adapters; the String and Boolean columns have none.
   * AttributeChoiceQueries uses trialIdAdapter to encode trial ids.
   */
  public class DatasetAdapters(
    public val idAdapter: ColumnAdapter<Int, Long>,
    public val imageResolutionHeightAdapter: ColumnAdapter<Int, Long>,
    public val imageResolutionWidthAdapter: ColumnAdapter<Int, Long>,
    public val orderAdapter: ColumnAdapter<Int, Long>,
    public val trialIdAdapter: ColumnAdapter<Int, Long>,
  )
}
