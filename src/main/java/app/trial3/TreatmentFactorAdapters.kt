/*
 * Holds Int-to-Long column adapters for the order and dimensionMetaId columns.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

class TreatmentFactorAdapters(
  val orderAdapter: ColumnAdapter<Int, Long>,
  val dimensionMetaIdAdapter: ColumnAdapter<Int, Long>,
)
