package app.trial3

import app.cash.sqldelight.ColumnAdapter
import app.models.SyncState
import kotlinx.datetime.Instant

/**
 * Column adapters of the Extra table (AppDatabase2 passes them as extraAdapter): Instants and the
 * attribute list as text, SyncState as text, the two ids as Int over a stored Long.
 */
public class BrameTorAdapters(
  public val timestampAdapter: ColumnAdapter<Instant, String>,
  public val createdTimestampAdapter: ColumnAdapter<Instant, String>,
  public val locationValidUntilAdapter: ColumnAdapter<Instant, String>,
  public val updatedAttributesAdapter: ColumnAdapter<List<String>, String>,
  public val stateAdapter: ColumnAdapter<SyncState, String>,
  public val datasetIdAdapter: ColumnAdapter<Int, Long>,
  public val brameTorIdAdapter: ColumnAdapter<Int, Long>,
)
