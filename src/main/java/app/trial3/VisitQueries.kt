/*
 * Reads and writes the Visit table through a SqlDriver, using the Visit adapters to turn each
 * row's ten columns into Kotlin values and back again when binding parameters. Reads come back as
 * SQLDelight Query objects. Each one runs its SQL when executed and listens on Visit, and also on
 * ScheduledVisit when a trial filter joins that table. Every write ends with notifyQueries for
 * "Visit", so those listeners run again. Sync is a cycle of states: a preparing call moves
 * unsynced rows to preparing_for_sync, a sync read returns them, and a synced call turns only
 * those preparing rows into synced.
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

/**
 * VisitAdapter encodes and decodes the Visit columns. ScheduledVisitAdapter is used only for its
 * trialId encoding, wherever a statement compares against ScheduledVisit.trialId.
 */
class VisitQueries(
  driver: SqlDriver,
  private val VisitAdapter: Visit.VisitAdapters,
  private val ScheduledVisitAdapter: ScheduledVisit.ScheduledVisitAdapter,
  private val BrameTorAdapter: BrameTor2.BrameTorAdapters,
) : TransacterImpl(driver) {
  /**
   * Tells the listeners of the Visit table to read it again (SQLDelight keeps no cache of its own; the
   * v1 sync's clearCache).
   */
  public fun notifyTable() {
    notifyQueries(1309482495) { emit -> emit("Visit") }
  }

  /**
   * SELECT EXISTS always yields exactly one row holding 0 or 1, so the non-null read cannot fail.
   * The result is true whenever a row with this id exists, including a soft-deleted one.
   */
  public fun doesVisitExist(id: String): Query<Boolean> = DoesVisitExistQuery(id) {
    cursor ->
    val exists = cursor.getBoolean(0)!!
    exists
  }

  /**
   * Returns the historyId of every row, soft-deleted rows included, with no ORDER BY. A NULL
   * historyId would throw at the !!.
   */
  public fun getAllHistoryIds(): Query<String> =
      Query(806980205, arrayOf(
    "Visit"), driver, "Visit.sq", "getAllHistoryIds", "SELECT historyId FROM Visit") { cursor ->
    val historyId = cursor.getString(0)!!
    historyId
  }

  /**
   * Reads the same rows as getVisitsForSync, which are only those in state preparing_for_sync, and
   * builds each into a Visit. selectAll borrows this query's mapper for its unfiltered read.
   */
  public fun getAllVisits(): Query<Visit> = getVisitsForSync { id, date, timestamp,
      createdTimestamp, state, isDeleted, isCompleted, historyId, scheduledVisitId, siteId ->
    Visit(id, date, timestamp, createdTimestamp, state, isDeleted, isCompleted, historyId,
        scheduledVisitId, siteId)
  }

  /**
   * SELECT * returns the columns in the table's declared order, and the index reads below take
   * that order to be id, date, timestamp, createdTimestamp, state, isDeleted, isCompleted,
   * historyId, scheduledVisitId, siteId. Only date and siteId may be NULL; a NULL in any other
   * column throws at its !!. This returns nothing new until markAllVisitsPreparing or
   * markTrialVisitsPreparing has moved rows into preparing_for_sync.
   */
  public fun <T : Any> getVisitsForSync(mapper: (
    id: String,
    date: LocalDate?,
    timestamp: Instant,
    createdTimestamp: Instant,
    state: SyncState,
    isDeleted: Boolean,
    isCompleted: Boolean,
    historyId: String,
    scheduledVisitId: Int,
    siteId: String?,
  ) -> T): Query<T> = Query(451347820, arrayOf(
    "Visit"), driver, "Visit.sq", "getForSync", "SELECT * FROM Visit WHERE state = 'preparing_for_sync'") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)?.let { VisitAdapter.dateAdapter.decode(it) },
      VisitAdapter.timestampAdapter.decode(cursor.getString(2)!!),
      VisitAdapter.createdTimestampAdapter.decode(cursor.getString(3)!!),
      VisitAdapter.stateAdapter.decode(cursor.getString(4)!!),
      cursor.getBoolean(5)!!,
      cursor.getBoolean(6)!!,
      cursor.getString(7)!!,
      VisitAdapter.scheduledVisitIdAdapter.decode(cursor.getLong(8)!!),
      cursor.getString(9)
    )
  }

  /** Every visit, whatever its state, read and mapped as getAllVisits (getVisitsForSync) reads them. */
  public fun selectAll(): Query<Visit> = Query(451347821, arrayOf("Visit"), driver, "Visit.sq",
      "selectAll", "SELECT Visit.* FROM Visit", getAllVisits().mapper)

  public fun getVisitsForTrialSync(trialId: Int): Query<Visit> =
      getVisitsForTrialSync(trialId) { id, date, timestamp, createdTimestamp, state, isDeleted,
      isCompleted, historyId, scheduledVisitId, siteId ->
    Visit(id, date, timestamp, createdTimestamp, state, isDeleted, isCompleted, historyId,
        scheduledVisitId, siteId)
  }

  /**
   * Maps columns exactly as getVisitsForSync does. The rows come from GetForTrialSyncQuery:
   * preparing visits whose ScheduledVisit carries this trialId.
   */
  public fun <T : Any> getVisitsForTrialSync(trialId: Int, mapper: (
    id: String,
    date: LocalDate?,
    timestamp: Instant,
    createdTimestamp: Instant,
    state: SyncState,
    isDeleted: Boolean,
    isCompleted: Boolean,
    historyId: String,
    scheduledVisitId: Int,
    siteId: String?,
  ) -> T): Query<T> = GetForTrialSyncQuery(trialId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)?.let { VisitAdapter.dateAdapter.decode(it) },
      VisitAdapter.timestampAdapter.decode(cursor.getString(2)!!),
      VisitAdapter.createdTimestampAdapter.decode(cursor.getString(3)!!),
      VisitAdapter.stateAdapter.decode(cursor.getString(4)!!),
      cursor.getBoolean(5)!!,
      cursor.getBoolean(6)!!,
      cursor.getString(7)!!,
      VisitAdapter.scheduledVisitIdAdapter.decode(cursor.getLong(8)!!),
      cursor.getString(9)
    )
  }

  public fun getOrderedVisitsByScheduledVisit(scheduledVisitId: Int, visitIdFilter: String?):
      Query<Visit> = getOrderedVisitsByScheduledVisit(scheduledVisitId, visitIdFilter) {
      id_, date, timestamp, createdTimestamp, state, isDeleted, isCompleted, historyId,
      scheduledVisitId_, siteId ->
    Visit(id_, date, timestamp, createdTimestamp, state, isDeleted, isCompleted, historyId,
        scheduledVisitId_, siteId)
  }

  /**
   * The mapper reads columns as getVisitsForSync does. Filtering by scheduled visit, dropping
   * deleted rows and ordering all happen in OrderedVisitsByScheduledVisitQuery.
   */
  public fun <T : Any> getOrderedVisitsByScheduledVisit(
    scheduledVisitId: Int,
    visitIdFilter: String?,
    mapper: (
      id: String,
      date: LocalDate?,
      timestamp: Instant,
      createdTimestamp: Instant,
      state: SyncState,
      isDeleted: Boolean,
      isCompleted: Boolean,
      historyId: String,
      scheduledVisitId: Int,
      siteId: String?,
    ) -> T,
  ): Query<T> = OrderedVisitsByScheduledVisitQuery(scheduledVisitId, visitIdFilter) {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)?.let { VisitAdapter.dateAdapter.decode(it) },
      VisitAdapter.timestampAdapter.decode(cursor.getString(2)!!),
      VisitAdapter.createdTimestampAdapter.decode(cursor.getString(3)!!),
      VisitAdapter.stateAdapter.decode(cursor.getString(4)!!),
      cursor.getBoolean(5)!!,
      cursor.getBoolean(6)!!,
      cursor.getString(7)!!,
      VisitAdapter.scheduledVisitIdAdapter.decode(cursor.getLong(8)!!),
      cursor.getString(9)
    )
  }

  public fun getTrialVisits(trialId: Collection<Int?>): Query<Visit> =
      getTrialVisits(trialId) { id, date, timestamp, createdTimestamp, state, isDeleted,
      isCompleted, historyId, scheduledVisitId, siteId ->
    Visit(id, date, timestamp, createdTimestamp, state, isDeleted, isCompleted, historyId,
        scheduledVisitId, siteId)
  }

  /**
   * The trial ids may include nulls; TrialVisitsQuery expands them into an IN list.
   */
  public fun <T : Any> getTrialVisits(trialId: Collection<Int?>, mapper: (
    id: String,
    date: LocalDate?,
    timestamp: Instant,
    createdTimestamp: Instant,
    state: SyncState,
    isDeleted: Boolean,
    isCompleted: Boolean,
    historyId: String,
    scheduledVisitId: Int,
    siteId: String?,
  ) -> T): Query<T> = TrialVisitsQuery(trialId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)?.let { VisitAdapter.dateAdapter.decode(it) },
      VisitAdapter.timestampAdapter.decode(cursor.getString(2)!!),
      VisitAdapter.createdTimestampAdapter.decode(cursor.getString(3)!!),
      VisitAdapter.stateAdapter.decode(cursor.getString(4)!!),
      cursor.getBoolean(5)!!,
      cursor.getBoolean(6)!!,
      cursor.getString(7)!!,
      VisitAdapter.scheduledVisitIdAdapter.decode(cursor.getLong(8)!!),
      cursor.getString(9)
    )
  }

  /**
   * Keeps only the given ids that name a Visit with a non-null date. For example, with ids a, b
   * and c, where b has no date and c has no row, only a comes back. An id repeated in the input
   * still comes back once per matching row.
   */
  public fun getVisitIdsWithDate(id: Collection<String>): Query<String> =
      VisitIdsWithDateQuery(id) { cursor ->
    val visitId = cursor.getString(0)!!
    visitId
  }

  /**
   * True when any row is not synced, which covers preparing_for_sync rows as well as the committed
   * rows that deleteVisit leaves.
   */
  public fun hasPendingSync(): Query<Boolean> =
      Query(1222476150, arrayOf(
    "Visit"), driver, "Visit.sq", "hasPendingSync", "SELECT EXISTS (SELECT 1 FROM Visit WHERE state != 'synced')") { cursor ->
    val pending = cursor.getBoolean(0)!!
    pending
  }

  public fun hasPendingSyncBeforeDate(timestamp: Instant): Query<Boolean> =
      HasPendingSyncBeforeDateQuery(timestamp) { cursor ->
    val pending = cursor.getBoolean(0)!!
    pending
  }

  /**
   * Inserts or overwrites a visit by id. The UPDATE changes a row that already exists. The INSERT
   * OR IGNORE then adds the row, or is dropped when it clashes with a constraint such as an
   * existing key on id. Callers therefore need not check first whether the row exists.
   */
  public fun upsertVisit(
    date: LocalDate?,
    createdTimestamp: Instant,
    timestamp: Instant,
    state: SyncState,
    isDeleted: Boolean,
    isCompleted: Boolean,
    historyId: String,
    scheduledVisitId: Int,
    siteId: String?,
    id: String,
  ) {
    // Running both statements in one transaction means an exception in either rolls back both.
    transaction {
      driver.execute(1068843499,
          """
      |UPDATE Visit SET
      |    date = ?,
      |    createdTimestamp = ?,
      |    timestamp = ?,
      |    state = ?,
      |    isDeleted = ?,
      |    isCompleted = ?,
      |    historyId = ?,
      |    scheduledVisitId = ?,
      |    siteId = ?
      |WHERE id = ?
      """.trimMargin(), 10) {
        bindString(0, date?.let { VisitAdapter.dateAdapter.encode(it) })
        bindString(1, VisitAdapter.createdTimestampAdapter.encode(createdTimestamp))
        bindString(2, VisitAdapter.timestampAdapter.encode(timestamp))
        bindString(3, VisitAdapter.stateAdapter.encode(state))
        bindBoolean(4, isDeleted)
        bindBoolean(5, isCompleted)
        bindString(6, historyId)
        bindLong(7, VisitAdapter.scheduledVisitIdAdapter.encode(scheduledVisitId))
        bindString(8, siteId)
        bindString(9, id)
      }
      // Parameter indexes follow each statement's own column list. Here timestamp comes before
      // createdTimestamp, the reverse of the UPDATE above, so any change to either list means
      // reordering these binds.
      driver.execute(1068843500,
          """
      |INSERT OR IGNORE INTO Visit (
      |    id,
      |    date,
      |    timestamp,
      |    createdTimestamp,
      |    state,
      |    isDeleted,
      |    isCompleted,
      |    historyId,
      |    scheduledVisitId,
      |    siteId
      |) VALUES (
      |    ?,
      |    ?,
      |    ?,
      |    ?,
      |    ?,
      |    ?,
      |    ?,
      |    ?,
      |    ?,
      |    ?
      |)
      """.trimMargin(), 10) {
        bindString(0, id)
        bindString(1, date?.let { VisitAdapter.dateAdapter.encode(it) })
        bindString(2, VisitAdapter.timestampAdapter.encode(timestamp))
        bindString(3, VisitAdapter.createdTimestampAdapter.encode(createdTimestamp))
        bindString(4, VisitAdapter.stateAdapter.encode(state))
        bindBoolean(5, isDeleted)
        bindBoolean(6, isCompleted)
        bindString(7, historyId)
        bindLong(8, VisitAdapter.scheduledVisitIdAdapter.encode(scheduledVisitId))
        bindString(9, siteId)
      }
    }
    // Called once, after the transaction block has finished, covering both statements.
    notifyQueries(1109490874, { emit ->
      emit("Visit")
    })
  }

  /**
   * Only preparing_for_sync rows change. A row rewritten with another state after the preparing
   * step stays pending for the next cycle; for example, deleteVisit sets it to committed.
   */
  public fun markAllVisitsSynced() {
    driver.execute(699993157,
        """UPDATE Visit SET state = 'synced' WHERE state = 'preparing_for_sync'""", 0)
    notifyQueries(699993157, { emit ->
      emit("Visit")
    })
  }

  /**
   * The ScheduledVisit rows with this trialId decide which visits change; visits whose
   * scheduledVisitId matches none of them keep their state. Only Visit listeners are notified,
   * since ScheduledVisit is only read.
   */
  public fun markTrialVisitsSynced(trialId: Int) {
    driver.execute(-1423801550,
        """
    |WITH TrialScheduledVisits AS (SELECT id FROM ScheduledVisit WHERE trialId = ?)
    |UPDATE Visit SET state = 'synced'
    |WHERE state = 'preparing_for_sync' AND scheduledVisitId IN TrialScheduledVisits
    """.trimMargin(), 1) {
      // The trialId is encoded with the ScheduledVisit adapter because it is compared with
      // ScheduledVisit.trialId.
      bindLong(0, ScheduledVisitAdapter.trialIdAdapter.encode(trialId))
    }
    notifyQueries(-1423801550, { emit ->
      emit("Visit")
    })
  }

  /**
   * Every state other than synced becomes preparing_for_sync. This includes rows still in
   * preparing_for_sync from an unfinished earlier cycle, so they are sent again.
   */
  public fun markAllVisitsPreparing() {
    driver.execute(718604161,
        """UPDATE Visit SET state = 'preparing_for_sync' WHERE state != 'synced'""", 0)
    notifyQueries(718604161, { emit ->
      emit("Visit")
    })
  }

  /**
   * The trial counterpart of markAllVisitsPreparing, limited to visits whose ScheduledVisit has
   * this trialId, in the same way as markTrialVisitsSynced.
   */
  public fun markTrialVisitsPreparing(trialId: Int) {
    driver.execute(975012462,
        """
    |WITH TrialScheduledVisits AS (SELECT id FROM ScheduledVisit WHERE trialId = ?)
    |UPDATE Visit SET state = 'preparing_for_sync'
    |WHERE state != 'synced' AND scheduledVisitId IN TrialScheduledVisits
    """.trimMargin(), 1) {
      bindLong(0, ScheduledVisitAdapter.trialIdAdapter.encode(trialId))
    }
    notifyQueries(975012462, { emit ->
      emit("Visit")
    })
  }

  /**
   * Soft-deletes the visit: the row stays with isDeleted set. Its committed state lets the next
   * preparing step pick it up for sync, while queries that filter on isDeleted = 0 leave it out.
   */
  public fun deleteVisit(id: String) {
    // The new historyId is five runs of random lowercase hex joined by dashes, 8-4-4-4-12
    // characters long, since each random byte gives two hex digits. timestamp becomes the current
    // UTC time as text with fractional seconds.
    driver.execute(2072435673,
        """
    |UPDATE Visit SET
    |    isDeleted = 1,
    |    historyId = LOWER(HEX(RANDOMBLOB(4))) || '-' || LOWER(HEX(RANDOMBLOB(2))) || '-' || LOWER(HEX(RANDOMBLOB(2))) || '-' || LOWER(HEX(RANDOMBLOB(2))) || '-' || LOWER(HEX(RANDOMBLOB(6))),
    |    timestamp = strftime('%Y-%m-%dT%H:%M:%fZ', 'now'),
    |    state = 'committed'
    |WHERE id = ?
    """.trimMargin(), 1) {
      bindString(0, id)
    }
    notifyQueries(2072435673, { emit ->
      emit("Visit")
    })
  }

  /**
   * Changes only the listed columns of an existing row; createdTimestamp, scheduledVisitId and
   * siteId keep their values. An id with no row changes nothing and inserts nothing, unlike
   * upsertVisit.
   */
  public fun updateVisit(
    date: LocalDate?,
    timestamp: Instant,
    state: SyncState,
    isDeleted: Boolean,
    isCompleted: Boolean,
    historyId: String,
    id: String,
  ) {
    driver.execute(865628775,
        """
    |UPDATE Visit SET
    |    date = ?,
    |    timestamp = ?,
    |    state = ?,
    |    isDeleted = ?,
    |    isCompleted = ?,
    |    historyId = ?
    |WHERE id = ?
    """.trimMargin(), 7) {
      bindString(0, date?.let { VisitAdapter.dateAdapter.encode(it) })
      bindString(1, VisitAdapter.timestampAdapter.encode(timestamp))
      bindString(2, VisitAdapter.stateAdapter.encode(state))
      bindBoolean(3, isDeleted)
      bindBoolean(4, isCompleted)
      bindString(5, historyId)
      bindString(6, id)
    }
    notifyQueries(865628775, { emit ->
      emit("Visit")
    })
  }

  /**
   * Removes every row outright, unlike deleteVisit, so nothing is left for sync to read.
   */
  public fun deleteAllVisits() {
    driver.execute(-1741221480, """DELETE FROM Visit""", 0)
    notifyQueries(-1741221480, { emit ->
      emit("Visit")
    })
  }

  /**
   * Keeps the id so that each re-execution after a Visit change runs the same lookup again.
   */
  private inner class DoesVisitExistQuery<out T : Any>(
    public val id: String,
    mapper: (cursor: SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1524991133,
        """SELECT EXISTS (SELECT 1 FROM Visit WHERE id = ?)""", mapper, 1) {
      bindString(0, id)
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("Visit", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Visit", listener = listener)
    }

    override fun toString(): String = "Visit.sq:doesVisitExist"
  }

  /**
   * The inner JOIN drops visits whose scheduledVisitId has no ScheduledVisit row. Listeners are
   * placed on both tables because a change to ScheduledVisit.trialId can change the result.
   */
  private inner class GetForTrialSyncQuery<out T : Any>(
    public val trialId: Int,
    mapper: (cursor: SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1790160224,
        """
    |SELECT Visit.* FROM Visit
    |JOIN ScheduledVisit ON ScheduledVisit.id = Visit.scheduledVisitId
    |WHERE state = 'preparing_for_sync' AND ScheduledVisit.trialId = ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, ScheduledVisitAdapter.trialIdAdapter.encode(trialId))
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("Visit", "ScheduledVisit", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Visit", "ScheduledVisit", listener = listener)
    }

    override fun toString(): String = "Visit.sq:getForTrialSync"
  }

  /**
   * Both the filter and the scheduledVisitId are held as fields, so each re-execution binds the
   * same values.
   */
  private inner class OrderedVisitsByScheduledVisitQuery<out T : Any>(
    public val scheduledVisitId: Int,
    public val visitIdFilter: String?,
    mapper: (cursor: SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The SQL text depends on whether visitIdFilter is null, so the identifier is null and the
     * driver keeps no single cached statement for this query. Rows come back ordered by
     * createdTimestamp, with id breaking ties.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // The local copy only chooses between IS and =; both binds below use visitIdFilter itself.
      val id = visitIdFilter
      // A NULL filter has to be compared with IS, since "= NULL" never matches
      return driver.executeQuery(null, """
          |SELECT * FROM Visit
          |WHERE
          |Visit.scheduledVisitId = ?
          |AND Visit.isDeleted = 0
          |AND (? IS NULL OR Visit.id ${if (id == null) "IS" else "="} ?)
          |ORDER BY createdTimestamp, id
          """.trimMargin(), mapper, 3) {
          bindLong(0, VisitAdapter.scheduledVisitIdAdapter.encode(scheduledVisitId))
          // Index 1 feeds the IS NULL test. With a null filter that test is true, so every
          // non-deleted visit of the scheduled visit is returned.
          bindString(1, visitIdFilter)
          // Index 2 feeds the id comparison. With a filter of "v1", only the visit v1 is returned,
          // and only if it is not deleted.
          bindString(2, visitIdFilter)
      }
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("Visit", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Visit", listener = listener)
    }

    override fun toString(): String = "Visit.sq:getOrderedVisitsByScheduledVisit"
  }

  /**
   * Holds the trial ids, which are expanded into one placeholder each when the query runs.
   */
  private inner class TrialVisitsQuery<out T : Any>(
    public val trialId: Collection<Int?>,
    mapper: (cursor: SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The WHERE test on ScheduledVisit.trialId removes the rows the LEFT JOIN leaves without a
     * ScheduledVisit. Only visits with a matching schedule and isDeleted = 0 remain.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments builds one placeholder per element, so ids 3 and 7 give two placeholders
      // bound to 3 and 7. Because the text changes with the size, the identifier is null.
      val trialIdIndexes = createArguments(trialId.size)

      return driver.executeQuery(null, """
          |SELECT Visit.* FROM Visit
          |LEFT JOIN ScheduledVisit ON ScheduledVisit.id = Visit.scheduledVisitId
          |WHERE ScheduledVisit.trialId IN $trialIdIndexes AND Visit.isDeleted = 0
          """.trimMargin(), mapper, trialId.size) {
          // A null element is bound as SQL NULL, which IN never matches, so it adds no rows.
          trialId.forEachIndexed { index, trialId_ ->
            bindLong(index, trialId_?.let { ScheduledVisitAdapter.trialIdAdapter.encode(it) })
          }
      }
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("Visit", "ScheduledVisit", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Visit", "ScheduledVisit", listener = listener)
    }

    override fun toString(): String = "Visit.sq:getTrialVisits"
  }

  private inner class VisitIdsWithDateQuery<out T : Any>(
    public val id: Collection<String>,
    mapper: (cursor: SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * As in TrialVisitsQuery, the SQL text varies with the number of ids, so the statement is not
     * cached under an identifier.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val idIndexes = createArguments(id.size)

      return driver.executeQuery(null, """SELECT id FROM Visit WHERE date IS NOT NULL AND id IN $idIndexes""",
          mapper, id.size) {
          // Binds each id at the index of its own placeholder, in the collection's iteration
          // order.
          id.forEachIndexed { index, visitId ->
            bindString(index, visitId)
          }
      }
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("Visit", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Visit", listener = listener)
    }

    override fun toString(): String = "Visit.sq:getVisitIdsWithDate"
  }

  /**
   * True when some unsynced row has a timestamp earlier than the given instant.
   */
  private inner class HasPendingSyncBeforeDateQuery<out T : Any>(
    public val timestamp: Instant,
    mapper: (cursor: SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The < compares the stored timestamp text with the encoded argument. The result follows time
     * order only as far as the adapter's text form sorts in time order, and rows stamped by
     * deleteVisit hold strftime's text form instead.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(231558627,
        """SELECT EXISTS (SELECT 1 FROM Visit WHERE state != 'synced' AND timestamp < ?)""", mapper,
        1) {
      // Encoded with the same adapter used for the timestamp column, so the stored text and the
      // argument are produced in the same way.
      bindString(0, VisitAdapter.timestampAdapter.encode(timestamp))
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("Visit", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Visit", listener = listener)
    }

    override fun toString(): String = "Visit.sq:hasPendingSyncBeforeDate"
  }
}
