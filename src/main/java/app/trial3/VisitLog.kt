/*
 * Models a visit log entry that carries the same columns as Visit plus a version number and a
 * sourceId. Its adapter holder supplies the ColumnAdapter instances that convert typed values to
 * and from their stored forms.
 */
package app.trial3

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import app.models.SyncState
import app.cash.sqldelight.ColumnAdapter

/**
 * Date and siteId remain the only nullable fields, while the added version and sourceId are always
 * present.
 */
public data class VisitLog(
  public val id: String,
  public val date: LocalDate?,
  public val timestamp: Instant,
  public val createdTimestamp: Instant,
  public val state: SyncState,
  public val isDeleted: Boolean,
  public val isCompleted: Boolean,
  public val historyId: String,
  public val version: Int,
  public val scheduledVisitId: Int,
  public val siteId: String?,
  public val sourceId: String,
) {
  /**
   * Matches the visit adapter set plus a versionAdapter, so version, like scheduledVisitId, is an
   * Int that is stored as a Long.
   */
  public class VisitLogAdapters(
    public val dateAdapter: ColumnAdapter<LocalDate, String>,
    public val timestampAdapter: ColumnAdapter<Instant, String>,
    public val createdTimestampAdapter: ColumnAdapter<Instant, String>,
    public val stateAdapter: ColumnAdapter<SyncState, String>,
    public val versionAdapter: ColumnAdapter<Int, Long>,
    public val scheduledVisitIdAdapter: ColumnAdapter<Int, Long>,
  )
}
