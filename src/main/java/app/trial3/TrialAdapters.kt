package app.trial3

import app.cash.sqldelight.ColumnAdapter

/**
 * Converts each Int id to the Long value stored in its column.
 */
class TrialAdapters(
  public val customerIdAdapter: ColumnAdapter<Int, Long>,
  public val partnerIdAdapter: ColumnAdapter<Int, Long>,
  public val trialIdAdapter: ColumnAdapter<Int, Long>,
)
