package app.trial3

import app.cash.sqldelight.ColumnAdapter

/**
 * Only the two id adapters are typed, mapping Int to a stored Long. The others are star-projected.
 */
public class BrameTorAdapters(
  public val timestampAdapter: ColumnAdapter<*, *>,
  public val createdTimestampAdapter: ColumnAdapter<*, *>,
  public val locationValidUntilAdapter: ColumnAdapter<*, *>,
  public val updatedAttributesAdapter: ColumnAdapter<*, *>,
  public val stateAdapter: ColumnAdapter<*, *>,
  public val datasetIdAdapter: ColumnAdapter<Int, Long>,
  public val brameTorIdAdapter: ColumnAdapter<Int, Long>,
)
