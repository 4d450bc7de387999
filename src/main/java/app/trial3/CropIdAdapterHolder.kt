/*
 * Holds one adapter that converts between Int ids and stored Long values.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

public class CropIdAdapterHolder(
  public val idAdapter: ColumnAdapter<Int, Long>,
)
