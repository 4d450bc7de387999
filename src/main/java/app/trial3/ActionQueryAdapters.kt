/*
 * Bundles two column adapters that map Int values to stored Long columns.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

class ActionQueryAdapters(
  val orderAdapter: ColumnAdapter<Int, Long>,
  val trialIdAdapter: ColumnAdapter<Int, Long>,
)
