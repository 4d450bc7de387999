package app.trial3

import Pg.h_2
import Pg.j_2
import app.models.SyncState
import db.query.b_2

/**
 * Only date and siteId may be null.
 */
public data class Visit(
  public val id: String,
  public val date: j_2?,
  public val timestamp: h_2,
  public val createdTimestamp: h_2,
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
    public val dateAdapter: b_2<*, *>,
    public val timestampAdapter: b_2<*, *>,
    public val createdTimestampAdapter: b_2<*, *>,
    public val stateAdapter: b_2<*, *>,
    public val scheduledVisitIdAdapter: b_2<*, *>,
  )
}
