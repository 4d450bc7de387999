/*
 * Carries a column adapter that converts Int trial ids to stored Long values.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

public class TrialIdAdapterHolder(
  public val trialIdAdapter: ColumnAdapter<Int, Long>,
)
