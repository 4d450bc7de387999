/*
 * Reads and writes the Feedback table and moves its rows through a three-step sync cycle.
 * markPreparingForSync sets every unsynced row to 'preparing_for_sync', getForSync reads exactly
 * those rows, and markSynced then sets them to 'synced', so callers must run these in that order.
 * SyncState and Instant values are stored as text through the FeedbackAdapter's column adapters:
 * they are encoded when bound and decoded when read. Each write is followed by a notifyQueries
 * call naming "Feedback", which makes every Query that lists that table run again.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import app.models.SyncState
import kotlinx.datetime.Instant

class FeedbackQueries(
    driver: SqlDriver,
    private val FeedbackAdapter: Feedback2.FeedbackAdapters,
) : TransacterImpl(driver) {
  /**
   * Tells the listeners of the Feedback table to read it again (SQLDelight keeps no cache of its own; the
   * v1 sync's clearCache).
   */
  public fun notifyTable() {
    notifyQueries(1472186204) { emit -> emit("Feedback") }
  }

    /**
     * Uses the generic getForSync below with a mapper that builds a Feedback2 row from its five
     * columns.
     */
    fun getForSync(): Query<Feedback2> = getForSync { id, message, userEmail, state, createdTimestamp ->
        Feedback2(id, message, userEmail, state, createdTimestamp)
    }

    /** Every feedback row, whatever its state, read like getForSync. */
    fun selectAll(): Query<Feedback2> = Query(1708585277, arrayOf("Feedback"), driver, "Feedback.sq",
        "selectAll", "SELECT * FROM Feedback") { cursor ->
        mapFeedbackRow({ id, message, userEmail, state, createdTimestamp ->
            Feedback2(id, message, userEmail, state, createdTimestamp)
        }, this, cursor)
    }

    /**
     * Returns only the rows that the last markPreparingForSync call marked. mapFeedbackRow reads
     * columns 0 to 4 by position, so it relies on SELECT * returning id, message, userEmail, state
     * and createdTimestamp in that order.
     */
    fun <T : Any> getForSync(
        mapper: (
            id: String,
            message: String,
            userEmail: String,
            state: SyncState,
            createdTimestamp: Instant,
        ) -> T,
    ): Query<T> = Query(
        1708585276,
        arrayOf("Feedback"),
        driver,
        "Feedback.sq",
        "getForSync",
        "SELECT * FROM Feedback WHERE state = 'preparing_for_sync'"
    ) { cursor -> mapFeedbackRow(mapper, this, cursor) }

    /**
     * EXISTS always gives one row holding 0 or 1. The result is true while any row is not
     * 'synced', and that includes rows still in 'preparing_for_sync'.
     */
    fun hasPendingSync(): Query<Boolean> = Query(
        2136147270,
        arrayOf("Feedback"),
        driver,
        "Feedback.sq",
        "hasPendingSync",
        "SELECT EXISTS (SELECT 1 FROM Feedback WHERE state != 'synced')"
    ) { cursor -> cursor.getBoolean(0)!! }

    /**
     * Needs its own Query subclass because the SQL binds a parameter. The comparison is strict, so
     * a row created exactly at createdTimestamp does not count.
     */
    fun hasPendingSyncBeforeDate(createdTimestamp: Instant): Query<Boolean> =
        PendingSyncBeforeDateQuery(createdTimestamp) { cursor -> cursor.getBoolean(0)!! }

    fun insertFeedback(
        id: String,
        message: String,
        userEmail: String,
        state: SyncState,
        createdTimestamp: Instant,
    ) {
        // Column order here must match the bind indexes 0 to 4 in bindFeedbackInsert.
        driver.execute(
            identifier = 1810321447,
            sql = "INSERT INTO Feedback (\n    id,\n    message,\n    userEmail,\n    state,\n    createdTimestamp\n) VALUES (\n    ?, ?, ?, ?, ?\n)",
            parameters = 5
        ) {
            bindFeedbackInsert(id, message, userEmail, this@FeedbackQueries, state, createdTimestamp, this)
        }
        // Runs after the row is written, so listeners that read again see the new row.
        notifyQueries(1810321447) { emit ->
            notifyFeedbackInserted(emit)
        }
    }

    /**
     * Changes only rows in 'preparing_for_sync'. A row inserted after markPreparingForSync keeps
     * its own state and goes into the next cycle.
     */
    fun markSynced() {
        driver.execute(
            identifier = 1957230613,
            sql = "UPDATE Feedback SET state = 'synced' WHERE state = 'preparing_for_sync'",
            parameters = 0
        )
        notifyQueries(1957230613) { emit ->
            notifyFeedbackSyncedUpdated(emit)
        }
    }

    /**
     * Also rewrites rows that are already 'preparing_for_sync', so rows left from an unfinished
     * cycle join the next batch.
     */
    fun markPreparingForSync() {
        driver.execute(
            identifier = 1975841617,
            sql = "UPDATE Feedback SET state = 'preparing_for_sync' WHERE state != 'synced'",
            parameters = 0
        )
        notifyQueries(1975841617) { emit ->
            notifyFeedbackPendingUpdated(emit)
        }
    }

    fun deleteAll() {
        driver.execute(identifier = -592286776, sql = "DELETE FROM Feedback", parameters = 0)
        notifyQueries(-592286776) { emit ->
            notifyFeedbackDeleted(emit)
        }
    }

    /**
     * Registers its listeners on the Feedback table, so every insert, update or delete above makes
     * it run again.
     */
    private inner class PendingSyncBeforeDateQuery<out T : Any>(
        private val createdTimestamp: Instant,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("Feedback", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("Feedback", listener = listener)
        }

        /**
         * createdTimestamp is stored as encoded text, so the < compares strings, and the result
         * follows the ordering of createdTimestampAdapter's text format.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
            identifier = 2001489331,
            sql = "SELECT EXISTS (SELECT 1 FROM Feedback WHERE state != 'synced' AND createdTimestamp < ?)",
            mapper = mapper,
            parameters = 1
        ) {
            bindCreatedBefore(this@FeedbackQueries, this@PendingSyncBeforeDateQuery, this)
        }

        override fun toString(): String = "Feedback.sq:hasPendingSyncBeforeDate"

        private fun bindCreatedBefore(
            feedbackQueries: FeedbackQueries,
            query: PendingSyncBeforeDateQuery<*>,
            execute: SqlPreparedStatement,
        ) {
            execute.bindString(
                0,
                feedbackQueries.FeedbackAdapter.createdTimestampAdapter.encode(query.createdTimestamp)
            )
        }
    }

    private fun bindFeedbackInsert(
        id: String,
        message: String,
        userEmail: String,
        feedbackQueries: FeedbackQueries,
        state: SyncState,
        createdTimestamp: Instant,
        execute: SqlPreparedStatement,
    ) {
        execute.bindString(0, id)
        execute.bindString(1, message)
        execute.bindString(2, userEmail)
        execute.bindString(3, feedbackQueries.FeedbackAdapter.stateAdapter.encode(state))
        execute.bindString(4, feedbackQueries.FeedbackAdapter.createdTimestampAdapter.encode(createdTimestamp))
    }

    /**
     * Each !! throws if a column is NULL. state and createdTimestamp pass through the adapters'
     * decode.
     */
    private inline fun <T : Any> mapFeedbackRow(
        mapper: (
            id: String,
            message: String,
            userEmail: String,
            state: SyncState,
            createdTimestamp: Instant,
        ) -> T,
        feedbackQueries: FeedbackQueries,
        cursor: SqlCursor,
    ): T = mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2)!!,
        feedbackQueries.FeedbackAdapter.stateAdapter.decode(cursor.getString(3)!!),
        feedbackQueries.FeedbackAdapter.createdTimestampAdapter.decode(cursor.getString(4)!!)
    )
}

/**
 * Each of these helpers emits only "Feedback", the one table that the statements above touch.
 */
private fun notifyFeedbackInserted(emit: (table: String) -> Unit) {
    emit("Feedback")
}

private fun notifyFeedbackSyncedUpdated(emit: (table: String) -> Unit) {
    emit("Feedback")
}

private fun notifyFeedbackPendingUpdated(emit: (table: String) -> Unit) {
    emit("Feedback")
}

private fun notifyFeedbackDeleted(emit: (table: String) -> Unit) {
    emit("Feedback")
}
