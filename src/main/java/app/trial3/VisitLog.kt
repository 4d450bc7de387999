package app.trial3

import Pg.h_2
import Pg.j_2
import app.models.SyncState
import db.query.b_2

/**
 * Visit's fields plus version and sourceId; equality includes version, so entries differing only
 * there are unequal.
 */
public data class VisitLog(
  public val id: String,
  public val date: j_2?,
  public val timestamp: h_2,
  public val createdTimestamp: h_2,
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
   * Mirrors Visit's adapters plus versionAdapter.
   */
  public class VisitLogAdapters(
    public val dateAdapter: b_2<*, *>,
    public val timestampAdapter: b_2<*, *>,
    public val createdTimestampAdapter: b_2<*, *>,
    public val stateAdapter: b_2<*, *>,
    public val versionAdapter: b_2<*, *>,
    public val scheduledVisitIdAdapter: b_2<*, *>,
  )
}
