/*
 * Models one visit record: its scheduled visit and optional site, together with its sync state and
 * its deletion and completion flags. The nested adapter holder carries one ColumnAdapter for each
 * column whose Kotlin type is not stored directly. Each adapter converts values both ways when
 * rows are read or written.
 */
package app.trial3

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import app.models.SyncState
import app.cash.sqldelight.ColumnAdapter

/**
 * Only date and siteId are nullable, and the date adapter is typed on non-null LocalDate, so an
 * absent date never reaches it.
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
   * One adapter per listed column: dates, timestamps and state are stored as text, ids as Long.
   */
  public class VisitAdapters(
    public val dateAdapter: ColumnAdapter<LocalDate, String>,
    public val timestampAdapter: ColumnAdapter<Instant, String>,
    public val createdTimestampAdapter: ColumnAdapter<Instant, String>,
    public val stateAdapter: ColumnAdapter<SyncState, String>,
    public val scheduledVisitIdAdapter: ColumnAdapter<Int, Long>,
  )
}
