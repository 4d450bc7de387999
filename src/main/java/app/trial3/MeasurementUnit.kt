/*
 * Models one measurement-unit row with its category, conversion factor and offset, a deleted flag
 * and a unit-system id. The nested holder carries the adapters for the two Int id columns stored
 * as Long.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

public data class MeasurementUnit(
  public val unitId: Int,
  public val name: String,
  public val description: String,
  public val unitCategory: String,
  public val conversionFactor: Double,
  public val conversionOffset: Double,
  public val deleted: Boolean,
  public val unitSystemId: Int,
) {
  /**
   * The printed label is Unit, and deleted is shown as isDeleted.
   */
  override fun toString(): String = """Unit(id=$unitId, name=$name, description=$description, unitCategory=$unitCategory, conversionFactor=$conversionFactor, conversionOffset=$conversionOffset, isDeleted=$deleted, unitSystemId=$unitSystemId)"""

  public class MeasurementUnitAdapters(
    public val idAdapter: ColumnAdapter<Int, Long>,
    public val unitSystemIdAdapter: ColumnAdapter<Int, Long>,
  )
}
