package app.trial3

import app.cash.sqldelight.ColumnAdapter
import app.models.AttributeType

/**
 * typeAdapter maps AttributeType to its stored text; the other adapters map Int to stored Long.
 */
public class AttributeMetaColumnAdapters(
  public val idAdapter: ColumnAdapter<Int, Long>,
  public val internalOrderAdapter: ColumnAdapter<Int, Long>,
  public val typeAdapter: ColumnAdapter<AttributeType, String>,
  public val dimensionMetaIdAdapter: ColumnAdapter<Int, Long>,
  public val choiceListIdAdapter: ColumnAdapter<Int, Long>,
)
