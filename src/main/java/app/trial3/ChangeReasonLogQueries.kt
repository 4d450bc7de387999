/*
 * Reads and updates the ChangeReasonLog table through a SQLDelight driver, moving rows through a
 * sync cycle. The mark…Preparing calls move rows not yet 'synced' to 'preparing_for_sync', the
 * getFor…Sync queries read exactly those rows, and the mark…Synced calls flip them to 'synced',
 * table-wide or for one trialId. State, trialId and brameTorId pass through the injected adapter
 * on every read and write, and each write ends by notifying listeners of the table so live queries
 * re-run.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.models.SyncState

class ChangeReasonLogQueries(
    driver: SqlDriver,
    private val ChangeReasonLogAdapter: ChangeReasonLog2.ChangeReasonLogAdapter,
) : TransacterImpl(driver) {
  /**
   * Tells the listeners of the ChangeReasonLog table to read it again (SQLDelight keeps no cache of its own; the
   * v1 sync's clearCache).
   */
  public fun notifyTable() {
    notifyQueries(1349753596) { emit -> emit("ChangeReasonLog") }
  }

  /**
   * Mapper arguments follow the table's column order: id, reason, state, trialId,
   * brameTorId, factId, factLogId. Every column is read with !!, so a NULL in any of them
   * throws.
   */
  fun <T : Any> getForSync(mapper: (
      String,
      String,
      SyncState,
      Int,
      Int,
      String,
      String,
  ) -> T): Query<T> {
    // The table list registers listeners on ChangeReasonLog, so every write here re-runs this
    // query. The filter compares against the literal text 'preparing_for_sync', so it finds only
    // rows whose adapter-encoded state equals that text.
    return Query(277304753, arrayOf("ChangeReasonLog"), driver, "ChangeReasonLog.sq", "getForSync",
        """SELECT * FROM ChangeReasonLog WHERE state = 'preparing_for_sync'""") { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        ChangeReasonLogAdapter.stateAdapter.decode(cursor.getString(2)!!),
        ChangeReasonLogAdapter.trialIdAdapter.decode(cursor.getLong(3)!!),
        ChangeReasonLogAdapter.brameTorIdAdapter.decode(cursor.getLong(4)!!),
        cursor.getString(5)!!,
        cursor.getString(6)!!,
      )
    }
  }

  /** Every change reason, whatever its state, read by position like getForSync. */
  fun selectAll(): Query<ChangeReasonLog2> = Query(488400252, arrayOf("ChangeReasonLog"), driver,
      "ChangeReasonLog.sq", "selectAll", """SELECT * FROM ChangeReasonLog""") { cursor ->
    ChangeReasonLog2(
      id = cursor.getString(0)!!,
      reason = cursor.getString(1)!!,
      state = ChangeReasonLogAdapter.stateAdapter.decode(cursor.getString(2)!!),
      trialId = ChangeReasonLogAdapter.trialIdAdapter.decode(cursor.getLong(3)!!),
      brameTorId = ChangeReasonLogAdapter.brameTorIdAdapter.decode(cursor.getLong(4)!!),
      factId = cursor.getString(5)!!,
      factLogId = cursor.getString(6)!!,
    )
  }

  /**
   * Same query as the mapper overload, with each argument passed straight into a ChangeReasonLog2.
   */
  fun getForSync(): Query<ChangeReasonLog2> = getForSync { id, reason, state,
                                                           trialId, brameTorId,
                                                           factId, factLogId ->
    ChangeReasonLog2(
      id = id,
      reason = reason,
      state = state,
      trialId = trialId,
      brameTorId = brameTorId,
      factId = factId,
      factLogId = factLogId,
    )
  }

  /**
   * Same columns and mapping as getForSync, limited to one trial; the bound parameter needs the
   * GetForTrialSyncQuery class below.
   */
  fun <T : Any> getForTrialSync(trialId: Int, mapper: (
      String,
      String,
      SyncState,
      Int,
      Int,
      String,
      String,
  ) -> T): Query<T> {
    return GetForTrialSyncQuery(trialId) { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        ChangeReasonLogAdapter.stateAdapter.decode(cursor.getString(2)!!),
        ChangeReasonLogAdapter.trialIdAdapter.decode(cursor.getLong(3)!!),
        ChangeReasonLogAdapter.brameTorIdAdapter.decode(cursor.getLong(4)!!),
        cursor.getString(5)!!,
        cursor.getString(6)!!,
      )
    }
  }

  fun getForTrialSync(trialId: Int): Query<ChangeReasonLog2> = getForTrialSync(trialId) { id, reason, state, trialId, brameTorId, factId, factLogId ->
    ChangeReasonLog2(
      id = id,
      reason = reason,
      state = state,
      trialId = trialId,
      brameTorId = brameTorId,
      factId = factId,
      factLogId = factLogId,
    )
  }

  fun insert(
    id: String,
    reason: String,
    state: SyncState,
    trialId: Int,
    brameTorId: Int,
    factId: String,
    factLogId: String,
  ) {
    // The same identifier goes to notifyQueries below. trimMargin strips the leading '|' margins,
    // and the 7 placeholders are bound by zero-based index in the listed column order.
    driver.execute(-620873956, """
        |INSERT INTO ChangeReasonLog (
        |    id,
        |    reason,
        |    state,
        |    trialId,
        |    brameTorId,
        |    factId,
        |    factLogId
        |) VALUES (
        |    ?, ?, ?, ?, ?, ?, ?
        |)
        """.trimMargin(), 7) {
      bindString(0, id)
      bindString(1, reason)
      // Kotlin values become stored ones here: SyncState to text, and the two Int ids to Long.
      bindString(2, ChangeReasonLogAdapter.stateAdapter.encode(state))
      bindLong(3, ChangeReasonLogAdapter.trialIdAdapter.encode(trialId))
      bindLong(4, ChangeReasonLogAdapter.brameTorIdAdapter.encode(brameTorId))
      bindString(5, factId)
      bindString(6, factLogId)
    }
    notifyQueries(-620873956) { emit ->
      emit("ChangeReasonLog")
    }
  }

  /**
   * Only rows still 'preparing_for_sync' change. A row inserted in another state after the prepare
   * step keeps that state and waits for the next cycle.
   */
  fun markPreparedAsSynced() {
    driver.execute(525950090, """UPDATE ChangeReasonLog SET state = 'synced' WHERE state = 'preparing_for_sync'""", 0)
    notifyQueries(525950090) { emit ->
      emit("ChangeReasonLog")
    }
  }

  /**
   * Per-trial form of markPreparedAsSynced; trialId goes through the same adapter as on insert, so
   * it matches the stored Long.
   */
  fun markTrialSynced(trialId: Int) {
    driver.execute(1508163191, """UPDATE ChangeReasonLog SET state = 'synced' WHERE state = 'preparing_for_sync' AND trialId = ?""", 1) {
      bindLong(0, ChangeReasonLogAdapter.trialIdAdapter.encode(trialId))
    }
    notifyQueries(1508163191) { emit ->
      emit("ChangeReasonLog")
    }
  }

  /**
   * Moves every row whose state is not 'synced' to 'preparing_for_sync', so repeating it changes
   * nothing new. A NULL state fails the != test in SQL, so such rows stay put.
   */
  fun markAllPreparing() {
    driver.execute(544561094, """UPDATE ChangeReasonLog SET state = 'preparing_for_sync' WHERE state != 'synced'""", 0)
    notifyQueries(544561094) { emit ->
      emit("ChangeReasonLog")
    }
  }

  /**
   * Per-trial form of markAllPreparing; rows of other trials keep their state.
   */
  fun markTrialPreparing(trialId: Int) {
    driver.execute(-387990093, """UPDATE ChangeReasonLog SET state = 'preparing_for_sync' WHERE state != 'synced' AND trialId = ?""", 1) {
      bindLong(0, ChangeReasonLogAdapter.trialIdAdapter.encode(trialId))
    }
    notifyQueries(-387990093) { emit ->
      emit("ChangeReasonLog")
    }
  }

  /**
   * Removes every row whatever its state, then notifies listeners so open queries come back empty.
   */
  fun deleteAll() {
    driver.execute(1993942195, """DELETE FROM ChangeReasonLog""", 0)
    notifyQueries(1993942195) { emit ->
      emit("ChangeReasonLog")
    }
  }

  /**
   * Declared inner so it can reach the outer driver and adapter; it keeps trialId and binds it
   * again on each execute.
   */
  private inner class GetForTrialSyncQuery<out T : Any>(
    private val trialId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners attach to the table name, so the notifyQueries calls in the write methods reach
     * this query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ChangeReasonLog", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ChangeReasonLog", listener = listener)
    }

    /**
     * The WHERE clause is getForSync's filter plus trialId, under its own statement identifier.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(488400251, """SELECT * FROM ChangeReasonLog WHERE state = 'preparing_for_sync' AND trialId = ?""", mapper,
            1) {
      bindLong(0, ChangeReasonLogAdapter.trialIdAdapter.encode(trialId))
    }

    override fun toString(): String = "ChangeReasonLog.sq:getForTrialSync"
  }
}
