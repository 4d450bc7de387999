package app.trial3

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import app.models.SyncState
import app.cash.sqldelight.ColumnAdapter

/**
 * Only date and siteId may be null.
 */
public data class Visit(
  public val id: String,
  public val date: LocalDate?,
  public val timestamp: Instant,
  public val createdTimestamp: Instant,
  public val state: SyncState,
  public val isDeleted: Boolean,
  public val isCompleted: Boolean,
  public val historyId: String,
  public val scheduledVisitId: Int,
  public val siteId: String?,
) {
  /**
   * One star-projected adapter per listed column; callers must cast each before use.
   */
  public class VisitAdapters(
    public val dateAdapter: ColumnAdapter<*, *>,
    public val timestampAdapter: ColumnAdapter<*, *>,
    public val createdTimestampAdapter: ColumnAdapter<*, *>,
    public val stateAdapter: ColumnAdapter<*, *>,
    public val scheduledVisitIdAdapter: ColumnAdapter<*, *>,
  )
}
