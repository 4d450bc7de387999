package app.trial3

import app.cash.sqldelight.ColumnAdapter

/**
 * Only timestampAdapter is public; the others are held but not exposed to callers.
 */
public class FactColumnAdapters(
  public val timestampAdapter: ColumnAdapter<*, *>,
  private val createdTimestampAdapter: ColumnAdapter<*, *>,
  private val locationValidUntilAdapter: ColumnAdapter<*, *>,
  private val updatedAttributesAdapter: ColumnAdapter<*, *>,
  private val stateAdapter: ColumnAdapter<*, *>,
  private val datasetIdAdapter: ColumnAdapter<Int, Long>,
)
