/*
 * Runs SQL over the VisitLog table through one SqlDriver: reads come back as Query objects that
 * turn cursor rows into VisitLog values or a caller-supplied type, and writes run directly. Every
 * write then emits "VisitLog", so any live Query on that table re-runs. Sync works as a cycle.
 * markPreparing or markTrialPreparing moves unsynced logs into 'preparing_for_sync'. getForSync or
 * getForIndex reads that batch, and markSynced or markTrialSynced then moves the same batch to
 * 'synced'. The order matters because both the reads and the synced updates only see rows already
 * in the preparing state. insertVisitLog snapshots a Visit row into a new log, and the adapters
 * convert ids, versions, timestamps and states between Kotlin types and column values.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.models.SyncState
import kotlinx.datetime.LocalDate
import kotlinx.datetime.Instant

class VisitLogQueries(
  driver: SqlDriver,
  private val visitLogAdapter: VisitLog.VisitLogAdapters,
  private val scheduledVisitAdapter: ScheduledVisit.ScheduledVisitAdapter,
) : TransacterImpl(driver) {
  /**
   * Tells the listeners of the VisitLog table to read it again (SQLDelight keeps no cache of its own; the
   * v1 sync's clearCache).
   */
  public fun notifyTable() {
    // Writes nothing. Only the emitted table name matters, so every query here that listens on
    // VisitLog is told to re-run, including the trial join.
    notifyQueries(720247244) { emit -> emit("VisitLog") }
  }

  /** Every visit log, whatever its state, read and mapped as getForSync reads them. */
  public fun selectAll(): Query<VisitLog> = Query(260014257, arrayOf("VisitLog"), driver,
      "VisitLog.sq", "selectAll", "SELECT * FROM VisitLog", getForSync().mapper)

  /**
   * Builds plain VisitLog values from the mapper below. selectAll also borrows this query's
   * mapper, so both rely on the same column layout.
   */
  public fun getForSync(): Query<VisitLog> = getForSync { id, date, timestamp, createdTimestamp, state, isDeleted, isCompleted, historyId, version, scheduledVisitId, siteId, sourceId ->
    VisitLog(
      id,
      date,
      timestamp,
      createdTimestamp,
      state,
      isDeleted,
      isCompleted,
      historyId,
      version,
      scheduledVisitId,
      siteId,
      sourceId
    )
  }

  /**
   * Reads columns by position 0 to 11, so it depends on SELECT * returning VisitLog's columns in
   * exactly this order. getForIndex and getLatestLogForSource repeat the same mapping. Only date
   * (1) and siteId (10) may be null; checkNotNull throws IllegalStateException on a null in any
   * other column. Version and scheduledVisitId come back as Long and are narrowed to Int by their
   * adapters.
   */
  public fun <T : kotlin.Any> getForSync(mapper: (
    id: String,
    date: LocalDate?,
    timestamp: Instant,
    createdTimestamp: Instant,
    state: SyncState,
    isDeleted: Boolean,
    isCompleted: Boolean,
    historyId: String,
    version: Int,
    scheduledVisitId: Int,
    siteId: String?,
    sourceId: String,
  ) -> T): Query<T> = Query(260014256, arrayOf("VisitLog"),
      driver, "VisitLog.sq", "getForSync",
      "SELECT * FROM VisitLog WHERE state = 'preparing_for_sync'") { cursor ->
    mapper(
      checkNotNull(cursor.getString(0)),
      cursor.getString(1)?.let { visitLogAdapter.dateAdapter.decode(it) },
      visitLogAdapter.timestampAdapter.decode(checkNotNull(cursor.getString(2))),
      visitLogAdapter.createdTimestampAdapter.decode(checkNotNull(cursor.getString(3))),
      visitLogAdapter.stateAdapter.decode(checkNotNull(cursor.getString(4))),
      checkNotNull(cursor.getBoolean(5)),
      checkNotNull(cursor.getBoolean(6)),
      checkNotNull(cursor.getString(7)),
      visitLogAdapter.versionAdapter.decode(checkNotNull(cursor.getLong(8))),
      visitLogAdapter.scheduledVisitIdAdapter.decode(checkNotNull(cursor.getLong(9))),
      cursor.getString(10),
      checkNotNull(cursor.getString(11))
    )
  }

  /**
   * Gets the logs preparing for sync that belong to the given trial's scheduled visits.
   */
  public fun getForIndex(trialId: Int): Query<VisitLog> = getForIndex(trialId) { id, date, timestamp, createdTimestamp, state, isDeleted, isCompleted, historyId, version, scheduledVisitId, siteId, sourceId ->
    VisitLog(
      id,
      date,
      timestamp,
      createdTimestamp,
      state,
      isDeleted,
      isCompleted,
      historyId,
      version,
      scheduledVisitId,
      siteId,
      sourceId
    )
  }

  /**
   * Gets the logs preparing for sync that belong to the given trial's scheduled visits.
   */
  public fun <T : kotlin.Any> getForIndex(trialId: Int, mapper: (
    id: String,
    date: LocalDate?,
    timestamp: Instant,
    createdTimestamp: Instant,
    state: SyncState,
    isDeleted: Boolean,
    isCompleted: Boolean,
    historyId: String,
    version: Int,
    scheduledVisitId: Int,
    siteId: String?,
    sourceId: String,
  ) -> T): Query<T> = TrialSyncQuery(trialId) { cursor ->
    mapper(
      checkNotNull(cursor.getString(0)),
      cursor.getString(1)?.let { visitLogAdapter.dateAdapter.decode(it) },
      visitLogAdapter.timestampAdapter.decode(checkNotNull(cursor.getString(2))),
      visitLogAdapter.createdTimestampAdapter.decode(checkNotNull(cursor.getString(3))),
      visitLogAdapter.stateAdapter.decode(checkNotNull(cursor.getString(4))),
      checkNotNull(cursor.getBoolean(5)),
      checkNotNull(cursor.getBoolean(6)),
      checkNotNull(cursor.getString(7)),
      visitLogAdapter.versionAdapter.decode(checkNotNull(cursor.getLong(8))),
      visitLogAdapter.scheduledVisitIdAdapter.decode(checkNotNull(cursor.getLong(9))),
      cursor.getString(10),
      checkNotNull(cursor.getString(11))
    )
  }

  /**
   * Returns the latest log (highest version) for the given source id.
   */
  public fun getLatestLogForSource(sourceId: String): Query<VisitLog> =
      getLatestLogForSource(sourceId) { id, date, timestamp, createdTimestamp, state, isDeleted,
      isCompleted, historyId, version, scheduledVisitId, siteId, sourceId_ ->
    VisitLog(
      id,
      date,
      timestamp,
      createdTimestamp,
      state,
      isDeleted,
      isCompleted,
      historyId,
      version,
      scheduledVisitId,
      siteId,
      sourceId_
    )
  }

  /**
   * Returns the latest log (highest version) for the given source id.
   */
  public fun <T : kotlin.Any> getLatestLogForSource(sourceId: String, mapper: (
    id: String,
    date: LocalDate?,
    timestamp: Instant,
    createdTimestamp: Instant,
    state: SyncState,
    isDeleted: Boolean,
    isCompleted: Boolean,
    historyId: String,
    version: Int,
    scheduledVisitId: Int,
    siteId: String?,
    sourceId: String,
  ) -> T): Query<T> = SourceLatestLogQuery(sourceId) { cursor ->
    mapper(
      checkNotNull(cursor.getString(0)),
      cursor.getString(1)?.let { visitLogAdapter.dateAdapter.decode(it) },
      visitLogAdapter.timestampAdapter.decode(checkNotNull(cursor.getString(2))),
      visitLogAdapter.createdTimestampAdapter.decode(checkNotNull(cursor.getString(3))),
      visitLogAdapter.stateAdapter.decode(checkNotNull(cursor.getString(4))),
      checkNotNull(cursor.getBoolean(5)),
      checkNotNull(cursor.getBoolean(6)),
      checkNotNull(cursor.getString(7)),
      visitLogAdapter.versionAdapter.decode(checkNotNull(cursor.getLong(8))),
      visitLogAdapter.scheduledVisitIdAdapter.decode(checkNotNull(cursor.getLong(9))),
      cursor.getString(10),
      checkNotNull(cursor.getString(11))
    )
  }

  /**
   * Inserts a log with the given id, version, state and source id; the remaining columns are
   * copied from the Visit whose id is [sourceId].
   */
  public fun insertVisitLog(
    id: String,
    version: Int,
    state: SyncState,
    sourceId: String,
  ) {
    // INSERT OR REPLACE overwrites a row that clashes on a unique constraint instead of failing.
    // The SELECT from Visit means a sourceId with no matching Visit inserts nothing and raises no
    // error, although listeners are still notified.
    driver.execute(
        -995660810, """
    |INSERT OR REPLACE INTO VisitLog (
    |    id,
    |    version,
    |    state,
    |    sourceId,
    |    date,
    |    timestamp,
    |    createdTimestamp,
    |    isDeleted,
    |    isCompleted,
    |    historyId,
    |    scheduledVisitId,
    |    siteId
    |) SELECT
    |    ?,
    |    ?,
    |    ?,
    |    ?,
    |    date,
    |    timestamp,
    |    createdTimestamp,
    |    isDeleted,
    |    isCompleted,
    |    historyId,
    |    scheduledVisitId,
    |    siteId
    |    FROM Visit WHERE id = ?
    """.trimMargin(), 5) {
      // Indexes 0 to 4 follow the five placeholders in order: the four explicit values come first,
      // then the WHERE id.
      bindString(0, id)
      // The adapter turns the Int version into the Long the column binds.
      bindLong(1, visitLogAdapter.versionAdapter.encode(version))
      bindString(2, visitLogAdapter.stateAdapter.encode(state))
      bindString(3, sourceId)
      // sourceId is bound a second time because the same value is both stored in the log and used
      // to pick the Visit row to copy.
      bindString(4, sourceId)
    }
    notifyQueries(-995660810) { emit ->
      emit("VisitLog")
    }
  }

  /**
   * Marks all logs with state 'preparing_for_sync' as 'synced'.
   */
  public fun markSynced() {
    // Only rows currently preparing change. For example, with logs in states 'synced',
    // 'preparing_for_sync' and any other state, only the middle one becomes 'synced', so logs
    // added after markPreparing stay pending for the next cycle.
    driver.execute(
        508659593,
        "UPDATE VisitLog SET state = 'synced' WHERE state = 'preparing_for_sync'",
        0)
    notifyQueries(508659593) { emit ->
      emit("VisitLog")
    }
  }

  /**
   * Targeted version that marks only visits for a specific trial as synced.
   */
  public fun markTrialSynced(trialId: Int) {
    // The CTE gathers the trial's ScheduledVisit ids first. A log whose scheduledVisitId has no
    // ScheduledVisit row, or belongs to another trial, is left untouched.
    driver.execute(
        -885163402, """
    |WITH TrialScheduledVisits AS (SELECT id FROM ScheduledVisit WHERE trialId = ?)
    |UPDATE VisitLog SET state = 'synced'
    |WHERE state = 'preparing_for_sync' AND scheduledVisitId IN TrialScheduledVisits
    """.trimMargin(), 1) {
      // Encoded with the ScheduledVisit adapter because the value is compared against
      // ScheduledVisit.trialId.
      bindLong(0, scheduledVisitAdapter.trialIdAdapter.encode(trialId))
    }
    // Only VisitLog is emitted because ScheduledVisit is read here, not written.
    notifyQueries(-885163402) { emit ->
      emit("VisitLog")
    }
  }

  /**
   * Marks all logs that are not synced as 'preparing_for_sync'.
   */
  public fun markPreparing() {
    // Rows already preparing match too, so running it twice leaves the batch unchanged. It also
    // folds any newer unsynced logs into the current batch.
    driver.execute(
        527270597,
        "UPDATE VisitLog SET state = 'preparing_for_sync' WHERE state != 'synced'",
        0)
    notifyQueries(527270597) { emit ->
      emit("VisitLog")
    }
  }

  /**
   * Targeted version that marks only visits for a specific trial as preparing.
   */
  public fun markTrialPreparing(trialId: Int) {
    // Same rule as markPreparing, limited to logs whose scheduledVisitId belongs to the given
    // trial through ScheduledVisit.
    driver.execute(
        1513650610, """
    |WITH TrialScheduledVisits AS (SELECT id FROM ScheduledVisit WHERE trialId = ?)
    |UPDATE VisitLog SET state = 'preparing_for_sync'
    |WHERE state != 'synced' AND scheduledVisitId IN TrialScheduledVisits
    """.trimMargin(), 1) {
      bindLong(0, scheduledVisitAdapter.trialIdAdapter.encode(trialId))
    }
    notifyQueries(1513650610) { emit ->
      emit("VisitLog")
    }
  }

  /**
   * Removes every log regardless of state, including pending ones that have not yet been synced.
   */
  public fun deleteAll() {
    driver.execute(885005780, "DELETE FROM VisitLog", 0)
    notifyQueries(885005780) { emit ->
      emit("VisitLog")
    }
  }

  /**
   * A hand-written Query subclass is needed because the SQL joins a second table, so it must
   * listen on both tables. trialId is kept on the instance and bound again on every execution, so
   * re-runs use the same trial.
   */
  private inner class TrialSyncQuery<out T : kotlin.Any>(
    public val trialId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The inner JOIN drops logs without a matching ScheduledVisit. Selecting VisitLog.* keeps the
     * column positions the mapper in getForIndex expects.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(399655388,
        """
    |SELECT VisitLog.* FROM VisitLog
    |JOIN ScheduledVisit ON ScheduledVisit.id = VisitLog.scheduledVisitId
    |WHERE state = 'preparing_for_sync' AND ScheduledVisit.trialId = ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, scheduledVisitAdapter.trialIdAdapter.encode(trialId))
    }

    /**
     * Registering on ScheduledVisit as well makes the query re-run when a scheduled visit's
     * trialId changes, even if no VisitLog row changed.
     */
    public override fun addListener(listener: Query.Listener): Unit {
      driver.addListener("VisitLog", "ScheduledVisit", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener): Unit {
      driver.removeListener("VisitLog", "ScheduledVisit", listener = listener)
    }

    public override fun toString(): kotlin.String = "VisitLog.sq:getForTrialSync"
  }

  /**
   * Holds sourceId and binds it on each execution, so re-runs look up the same source.
   */
  private inner class SourceLatestLogQuery<out T : kotlin.Any>(
    public val sourceId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Yields at most one row. For example, logs for one source with versions 1, 2 and 3 return
     * only version 3. When no log exists for the source, the result is empty, and when versions
     * tie, SQLite may return either row.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1083006453,
        """
    |SELECT *
    |FROM VisitLog
    |WHERE sourceId = ?
    |ORDER BY version DESC LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindString(0, sourceId)
    }

    public override fun addListener(listener: Query.Listener): Unit {
      // Only VisitLog is read, so only that table's changes trigger a re-run.
      driver.addListener("VisitLog", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener): Unit {
      driver.removeListener("VisitLog", listener = listener)
    }

    public override fun toString(): kotlin.String = "VisitLog.sq:getLatestLogForVisit"
  }
}
