/*
 * Groups three version column adapters; only minimumVersionAdapter can be reached from outside.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

public class VersionAdapters(
  private val idAdapter: ColumnAdapter<Int, Long>,
  public val minimumVersionAdapter: ColumnAdapter<Int, Long>,
  private val minimumRequiredVersionAdapter: ColumnAdapter<Long, Long>,
)
