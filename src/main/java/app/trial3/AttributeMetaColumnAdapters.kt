package app.trial3

import app.cash.sqldelight.ColumnAdapter

/**
 * typeAdapter is star-projected; the other adapters map Int to stored Long.
 */
public class AttributeMetaColumnAdapters(
  public val idAdapter: ColumnAdapter<Int, Long>,
  public val internalOrderAdapter: ColumnAdapter<Int, Long>,
  public val typeAdapter: ColumnAdapter<*, *>,
  public val dimensionMetaIdAdapter: ColumnAdapter<Int, Long>,
  public val choiceListIdAdapter: ColumnAdapter<Int, Long>,
)
