/*
 * Carries a column adapter that converts Int ids to stored Long values.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

public class IdAdapterHolder(
  public val idAdapter: ColumnAdapter<Int, Long>,
)
