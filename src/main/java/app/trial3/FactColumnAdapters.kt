/*
 * Bundles the fact adapters given to the database factory. timestampAdapter stores Instant as
 * text, datasetIdAdapter stores Int as Long, and only timestampAdapter is public.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter
import kotlinx.datetime.Instant

public class FactColumnAdapters(
  public val timestampAdapter: ColumnAdapter<Instant, String>,
  private val createdTimestampAdapter: ColumnAdapter<*, *>,
  private val locationValidUntilAdapter: ColumnAdapter<*, *>,
  private val updatedAttributesAdapter: ColumnAdapter<*, *>,
  private val stateAdapter: ColumnAdapter<*, *>,
  private val datasetIdAdapter: ColumnAdapter<Int, Long>,
)
