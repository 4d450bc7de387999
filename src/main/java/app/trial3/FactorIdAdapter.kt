/*
 * Holds one column adapter that maps Int factor ids to stored Long values.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

class FactorIdAdapter(
  val factorIdAdapter: ColumnAdapter<Int, Long>,
)
