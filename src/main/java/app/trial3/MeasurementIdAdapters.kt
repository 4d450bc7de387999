/*
 * Holds the two Int-to-Long column adapters for measurement ids.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

class MeasurementIdAdapters(
  public val idAdapter: ColumnAdapter<Int, Long>,
  public val measurementTypeIdAdapter: ColumnAdapter<Int, Long>,
)
