/*
 * Writes and reads the Fact table through a SQLDelight driver, using adapters that turn Instant
 * values, dataset ids and orders into their stored form. Most writers set one mes_N column of a
 * fact by id, replace its timestamp, set its state to committed unless it is a draft, and add the
 * attribute name once to the comma-separated updatedAttributes list. Other writers soft-delete
 * rows, set flags, or move rows into preparing_for_sync and then synced. After its statement runs,
 * each writer calls notifyQueries with "Fact", and the Query objects built here re-run because
 * they register listeners on the tables they read. markSynced only changes rows in
 * preparing_for_sync, so markPreparingForSync or its per-trial form must run first; an edit made
 * in between sets such a row back to committed, so it stays pending.
 */
package app.trial3

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import kotlinx.datetime.Instant
import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.models.SyncState

/**
 * Runs the fact statements on the given driver. Instant values become text through resolver's
 * timestampAdapter, and stored orders become Int? through brameTorAdapter, so both adapters
 * must match the format of the stored columns.
 */
class FactQueries(
    driver: SqlDriver,
    private val resolver: FactColumnAdapters,
    private val datasetAdapter: Dataset2.DatasetAdapters,
    private val brameTorAdapter: BrameTor2.BrameTorAdapters,
) : TransacterImpl(driver) {
  /**
   * Tells the listeners of the Fact table to read it again (SQLDelight keeps no cache of its own; the
   * v1 sync's clearCache).
   */
  public fun notifyTable() {
    // The name passed to emit must match the table name that the Query classes below pass to
    // driver.addListener, which is "Fact". A query registered only on another table is not re-run
    // by this call. getMaxMeasurementOrder, which listens on BrameTor, is one such query.
    notifyQueries(915263971) { emit -> emit("Fact") }
  }


    // Statement binders, change emitters and cursor readers used by the fact queries.
    // Each binder fills six parameters; the third value is bound to three placeholders.
    private companion object {
        /**
         * Fills the six placeholders of the single-column update in the order the ? marks appear:
         * 0 the new mes value, 1 the encoded timestamp, 2 to 4 the attribute name, 5 the fact id.
         * The updateFactMes and updateMes methods that delegate here pass value, updatedAttribute
         * and factId as first, repeated and last. If placeholders 1 and 5 were swapped, the WHERE
         * clause would compare id with timestamp text.
         */
        private fun bindFactStatement01(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            // A null first binds SQL NULL, so the target mes column is cleared. The timestamp,
            // state and updatedAttributes changes still happen.
            statement.bindString(0, first)
            // queries is passed in because companion functions have no outer instance. resolver is
            // private to FactQueries but can still be reached from its own companion.
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            // The name is bound three times because each ? is a separate parameter. One feeds the
            // empty-list branch, one the instr membership test and one the append branch. If
            // repeated is null, each branch yields NULL, so the stored list becomes NULL.
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            // A null last makes the condition id = NULL, which is never true, so no row is
            // updated. The caller still notifies listeners.
            statement.bindString(5, last)
        }

        /**
         * Passed to notifyQueries as the emitter. It names only "Fact", so listeners on Dataset or
         * BrameTor are not told to re-query.
         */
        private fun emitFactChange01(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * Same binding layout as bindFactStatement01. A statement can use any of these binders
         * only if its placeholders run value, timestamp, attribute three times, id.
         */
        private fun bindFactStatement02(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            // Index 0 is the value written into the chosen mes column, not the fact id. The id
            // goes last, at index 5.
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        /**
         * Reads column 0 as a Boolean and throws NullPointerException if it is NULL. doesFactExist
         * uses it on an EXISTS column, which SQLite fills with 0 or 1, so the !! does not fire
         * there.
         */
        private fun readFlag01(cursor: SqlCursor): Boolean = cursor.getBoolean(0)!!

        /**
         * Same layout again: value, encoded timestamp, attribute name at 2, 3 and 4, id at 5. Any
         * statement using it must keep that placeholder order.
         */
        private fun bindFactStatement03(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        /**
         * Used as a notifyQueries emitter, like emitFactChange01. It emits only the Fact table
         * name.
         */
        private fun emitFactChange02(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * timestamp is non-null here, so a caller cannot clear the stored timestamp through this
         * binder. Only the mes value, attribute and id can be null.
         */
        private fun bindFactStatement04(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange03(emit: (String) -> Unit) {
            emit("Fact")
        }

        private fun emitFactChange04(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * Keeps the same six-slot order. An updatedAttribute of "" against a stored list "a" gives
         * instr(",a,", ",,") = 0, so the list becomes "a,".
         */
        private fun bindFactStatement05(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange05(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * Reads column 0 as a non-null String. queryByValue uses it for the id column of
         * GetAllFactIdsInVisit, so a NULL id in a matching row would throw while the list is
         * built.
         */
        private fun readText01(cursor: SqlCursor): String = cursor.getString(0)!!

        /**
         * Same layout as the other binders. With a stored list that is NULL or '', the attribute
         * name alone becomes the list, with no leading comma.
         */
        private fun bindFactStatement06(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange06(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * Same layout. Binding one attribute name twice in a row leaves the list unchanged the
         * second time, because the instr branch finds it.
         */
        private fun bindFactStatement07(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        /**
         * Same layout as bindFactStatement07. The encode call runs once per binding, so the
         * Instant is converted only when the statement is executed.
         */
        private fun bindFactStatement08(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange07(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * Same layout. The first ? inside the CASE is checked only after the NULL-or-empty test
         * fails, but SQLite still needs all three values bound.
         */
        private fun bindFactStatement09(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange08(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * Used by queryAllHistoryIds. A Fact row whose historyId is NULL makes the !! throw while
         * the result list is built.
         */
        private fun readText02(cursor: SqlCursor): String = cursor.getString(0)!!

        private fun emitFactChange09(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * Same layout. Placeholder indices start at 0 for SqlPreparedStatement, so the sixth ? is
         * index 5.
         */
        private fun bindFactStatement10(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange10(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * Same six-slot order. The id is bound as a string, so the WHERE clause compares Fact.id
         * with text.
         */
        private fun bindFactStatement11(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange11(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * Same layout. An attribute name that contains a comma, such as "x,y", is appended as two
         * list entries, and a later membership test for "x,y" does not find it as one entry.
         */
        private fun bindFactStatement12(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        /**
         * Same layout. Because the list is rebuilt inside SQL, two calls that add different names
         * both keep their entries; neither call reads the list into Kotlin first.
         */
        private fun bindFactStatement13(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange12(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * Same layout. Only slot 1 goes through an adapter; the other five are bound exactly as
         * given.
         */
        private fun bindFactStatement14(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange13(emit: (String) -> Unit) {
            emit("Fact")
        }

        // Reads the first column as a stored order and decodes it before mapping.
        private fun <T : Any> mapMeasurementOrder(
            mapper: (Int?) -> T,
            queries: FactQueries,
            cursor: SqlCursor,
        ): T = mapper(
            cursor.getLong(0)?.let { queries.brameTorAdapter.internalOrderAdapter.decode(it) }
        )

        private fun emitFactChange14(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * Same layout. The membership test is case-sensitive: "A" and "a" count as different
         * entries.
         */
        private fun bindFactStatement15(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange15(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * queryAllIds reaches this through getMaxMeasurementOrder. MAX(internalOrder) arrives as
         * text, String.toInt parses it, and the resulting Int? is wrapped here. An empty BrameTor
         * table gives null, so the result is MaxMeasurementOrder(null). The text "12" gives 12.
         * Text that is not an integer makes toInt throw NumberFormatException before this runs.
         */
        private fun toMaxMeasurementOrder(orderId: Int?): MaxMeasurementOrder = MaxMeasurementOrder(orderId)

        /**
         * Same layout. A duplicate fact id in the table would let one call update every
         * non-deleted row with that id, since the WHERE clause is not limited to one row.
         */
        private fun bindFactStatement16(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange16(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * Same layout. Slots 2 to 4 must all hold the same name; binding different names would
         * test membership for one name and append another.
         */
        private fun bindFactStatement17(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        /**
         * Same layout. The value slot accepts null, while the id slot must carry an existing id
         * for the update to have an effect.
         */
        private fun bindFactStatement18(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange17(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * Same layout. The timestamp written here replaces the stored one regardless of which is
         * older.
         */
        private fun bindFactStatement19(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange18(emit: (String) -> Unit) {
            emit("Fact")
        }

        private fun emitFactChange19(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * Same layout. It relies only on resolver.timestampAdapter; the dataset and BrameTor
         * adapters are not involved.
         */
        private fun bindFactStatement20(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange20(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * Passes column 0 to the mapper as nullable text, with no adapter, so a NULL reaches the
         * mapper as null.
         */
        private fun <T : Any> mapText(mapper: (String?) -> T, cursor: SqlCursor): T =
            mapper(cursor.getString(0))

        /**
         * Same layout. Updating a soft-deleted row with it has no effect, because isDeleted = 0 is
         * part of the WHERE clause.
         */
        private fun bindFactStatement21(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange21(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * Same layout. A stored list such as "a,b" with the name "b" gives instr(",a,b,", ",b,") =
         * 3, so the list is kept as it is.
         */
        private fun bindFactStatement22(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        /**
         * Wraps a nullable string without changing it; null stays null inside
         * LastPropagationUpdate.
         */
        private fun toLastPropagationUpdate(value: String?): LastPropagationUpdate = LastPropagationUpdate(value)

        /**
         * Same layout. With list "a,b" and name "bb", instr(",a,b,", ",bb,") is 0, so the list
         * becomes "a,b,bb". The surrounding commas keep "b" from matching inside "bb".
         */
        private fun bindFactStatement23(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange22(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * Same layout. All of these binders bind strings; none uses bindLong or bindBoolean.
         */
        private fun bindFactStatement24(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange23(emit: (String) -> Unit) {
            emit("Fact")
        }

        private fun emitFactChange24(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * Same layout as the other binders. The six calls must stay in index order only for
         * readability; SQLite matches each value by its index.
         */
        private fun bindFactStatement25(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange25(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * Same read as readFlag01: column 0 as a Boolean, throwing on NULL. It suits EXISTS
         * columns, which hold 0 or 1.
         */
        private fun readFlag02(cursor: SqlCursor): Boolean = cursor.getBoolean(0)!!
    }

    // ---- part from FactQueries.2.kt ----
    // Statement binders, table notifiers and cursor readers used by the fact queries.
  // The second value fills three placeholders of the statement.
  private fun bindFactRow(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    // Instance-level twin of the companion binders. Here first, second and third are non-null
    // String, so Kotlin rejects a null value at the call site instead of binding SQL NULL.
    execute.bindString(0, first)
    // The timestamp comes from the queries parameter rather than this instance, so the caller
    // chooses which FactQueries supplies the adapter.
    execute.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
    // second fills the three attribute slots: empty-list, membership and append. third is the fact
    // id at index 5.
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  /**
   * Emitter with the same effect as emitFactChange01: only listeners on "Fact" re-query.
   */
  private fun emitFact(emit: (String) -> Unit) {
    emit("Fact")
  }

  /**
   * Same non-null layout as bindFactRow. Because value and name cannot be null, the
   * updatedAttributes list cannot be reset to NULL through this path.
   */
  private fun bindFactRow2(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  /**
   * Same layout. An empty first string binds '' rather than NULL, so the mes column holds an empty
   * text value.
   */
  private fun bindFactRow3(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact2(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow4(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact3(emit: (String) -> Unit) {
    emit("Fact")
  }

  /**
   * Same as readFlag01 but through a local value. It throws NullPointerException if column 0 is
   * NULL.
   */
  private fun readBoolean2(cursor: SqlCursor): Boolean {
    val value = cursor.getBoolean(0)!!
    return value
  }

  private fun emitFact4(emit: (String) -> Unit) {
    emit("Fact")
  }

  /**
   * Same layout as bindFactRow. An id of "" matches only rows whose id is the empty string.
   */
  private fun bindFactRow5(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact5(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow6(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact6(emit: (String) -> Unit) {
    emit("Fact")
  }

  /**
   * Binds one nullable string to placeholder 0. A null binds SQL NULL, which never matches with =
   * and needs IS, as CountFactsInVisit uses.
   */
  private fun bindKey(value_: String?, execute: SqlPreparedStatement) {
    execute.bindString(0, value_)
  }

  /**
   * Same layout as bindFactRow. As with the others, placeholders 2 to 4 repeat one value.
   */
  private fun bindFactRow7(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact7(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow8(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact8(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun emitFact9(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow9(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact10(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow10(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact11(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun emitFact12(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow11(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact13(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow12(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact14(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow13(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact15(emit: (String) -> Unit) {
    emit("Fact")
  }

  /**
   * Converts the Int dataset id to a Long through datasetAdapter.idAdapter. That adapter must
   * match the stored format of the column it is compared with.
   */
  private fun bindDatasetId(queries: FactQueries, id: Int, execute: SqlPreparedStatement) {
    // bindLong is used here instead of bindString, so the placeholder compares as an integer.
    execute.bindLong(0, queries.datasetAdapter.idAdapter.encode(id))
  }

  private fun bindFactRow14(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact16(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun emitFact17(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow15(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact18(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow16(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact19(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow17(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact20(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun emitFact21(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow18(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact22(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow19(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact23(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow20(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  /**
   * Same conversion as bindDatasetId: Int id to stored Long through datasetAdapter.idAdapter,
   * bound at index 0.
   */
  private fun bindDatasetId2(queries: FactQueries, id: Int, execute: SqlPreparedStatement) {
    execute.bindLong(0, queries.datasetAdapter.idAdapter.encode(id))
  }

  private fun emitFact24(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow21(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact25(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun emitFact26(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow22(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact27(emit: (String) -> Unit) {
    emit("Fact")
  }

    // ---- part from FactQueries.3.kt ----
    // Each update sets one message column of a fact, refreshes its timestamp and appends the
    // changed attribute to the comma-separated updatedAttributes list unless it is already there.
  public fun updateMes40(
    mes_40: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    // The 6 is the parameter count the driver uses for the statement and must equal the number of
    // ? marks. trimMargin removes the leading spaces and | from each line before the SQL is sent.
    driver.execute(2030269150, """
        |UPDATE Fact
        |SET
        |  mes_40 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      // A null mes_40 binds SQL NULL, clearing the column while still stamping the timestamp and
      // recording the attribute.
      bindString(0, mes_40)
      bindString(1, timestamp.let { resolver.timestampAdapter.encode(it) })
      // If the stored list is NULL or '', this value alone becomes the list. For example, name "x"
      // turns NULL into "x".
      bindString(2, updatedAttribute)
      // With list "a,b" and name "b", instr(",a,b,", ",b,") is 3, which is above 0, so the list is
      // kept unchanged.
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    // notifyQueries runs whether or not a row matched. An unknown factId or a soft-deleted row
    // changes nothing, yet Fact listeners still re-query.
    notifyQueries(2030269150) { emit ->
      emit("Fact")
    }
  }

  public fun updateMes25(
    mes_25: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    // State rule in the SQL: 'draft' stays 'draft'. 'synced', 'preparing_for_sync' and a NULL
    // state all become 'committed', because NULL = 'draft' is not true and falls through to ELSE.
    driver.execute(2030269093, """
        |UPDATE Fact
        |SET
        |  mes_25 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      bindString(0, mes_25)
      // The timestamp is replaced, not compared: a call with an older Instant than the stored one
      // still overwrites it.
      bindString(1, timestamp.let { resolver.timestampAdapter.encode(it) })
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269093) { emit ->
      emit("Fact")
    }
  }

  public fun updateMes72(
    mes_72: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    // The isDeleted = 0 condition means that after deleteFact sets isDeleted = 1, this update
    // leaves the row as it is.
    driver.execute(2030269245, """
        |UPDATE Fact
        |SET
        |  mes_72 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      bindString(0, mes_72)
      bindString(1, timestamp.let { resolver.timestampAdapter.encode(it) })
      // The stored list is read and rewritten inside one statement, so the membership test sees
      // the row's value at execution time rather than a copy read earlier in Kotlin.
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269245) { emit ->
      emit("Fact")
    }
  }

  public fun updateMes1(
    mes_1: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    // The statement runs on its own. Callers that change several columns of one fact can wrap the
    // calls in transaction { } from TransacterImpl; listeners are then notified when the
    // transaction completes.
    driver.execute(-1735622769, """
        |UPDATE Fact
        |SET
        |  mes_1 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      bindString(0, mes_1)
      bindString(1, timestamp.let { resolver.timestampAdapter.encode(it) })
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    // The identifier passed to notifyQueries is the same one given to driver.execute above. The
    // listeners reached are those registered for "Fact".
    notifyQueries(-1735622769) { emit ->
      emit("Fact")
    }
  }

  public fun updateMes57(
    mes_57: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    // A row in 'preparing_for_sync' that is edited here becomes 'committed'. markSynced then skips
    // it, so the edit is kept pending for the next round.
    driver.execute(2030269188, """
        |UPDATE Fact
        |SET
        |  mes_57 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      bindString(0, mes_57)
      bindString(1, timestamp.let { resolver.timestampAdapter.encode(it) })
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269188) { emit ->
      emit("Fact")
    }
  }

  public fun updateMes41(
    mes_41: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    // selectFactById with index 41 and this factId reads back the value written here, as long as
    // the row is not soft-deleted.
    driver.execute(2030269151, """
        |UPDATE Fact
        |SET
        |  mes_41 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      bindString(0, mes_41)
      bindString(1, timestamp.let { resolver.timestampAdapter.encode(it) })
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269151) { emit ->
      emit("Fact")
    }
  }

  public fun updateMes26(
    mes_26: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    // Setting a synced row's mes_26 makes it 'committed'. hasPendingSync then reports true until
    // another markPreparingForSync and markSynced round completes.
    driver.execute(2030269094, """
        |UPDATE Fact
        |SET
        |  mes_26 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      bindString(0, mes_26)
      bindString(1, timestamp.let { resolver.timestampAdapter.encode(it) })
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269094) { emit ->
      emit("Fact")
    }
  }

  public fun updateMes73(
    mes_73: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    // Calling this twice with the same updatedAttribute changes the value and timestamp both
    // times, but the name appears in the list only once.
    driver.execute(2030269246, """
        |UPDATE Fact
        |SET
        |  mes_73 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      bindString(0, mes_73)
      bindString(1, timestamp.let { resolver.timestampAdapter.encode(it) })
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269246) { emit ->
      emit("Fact")
    }
  }

  public fun updateMes10(
    mes_10: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    // mes_10 is selected by index 10 in FactByIdQuery, so selectFactById(10, factId) returns what
    // this call stores.
    driver.execute(2030269057, """
        |UPDATE Fact
        |SET
        |  mes_10 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      bindString(0, mes_10)
      bindString(1, timestamp.let { resolver.timestampAdapter.encode(it) })
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269057) { emit ->
      emit("Fact")
    }
  }

  public fun updateMes58(
    mes_58: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    // The mes_uploaded_58 flag is not touched here. Whether the row counts as pending depends on
    // state, which this update sets to draft or committed.
    driver.execute(2030269189, """
        |UPDATE Fact
        |SET
        |  mes_58 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      bindString(0, mes_58)
      bindString(1, timestamp.let { resolver.timestampAdapter.encode(it) })
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269189) { emit ->
      emit("Fact")
    }
  }

  public fun updateMes42(
    mes_42: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    // updatedAttribute is a non-null String, but an empty name is accepted. A stored list "a" then
    // becomes "a,".
    driver.execute(2030269152, """
        |UPDATE Fact
        |SET
        |  mes_42 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      bindString(0, mes_42)
      bindString(1, timestamp.let { resolver.timestampAdapter.encode(it) })
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269152) { emit ->
      emit("Fact")
    }
  }

  public fun updateMes27(
    mes_27: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    // The updatedAttributes list grows until markSynced or markTrialSynced sets it back to NULL.
    // The next update after that starts a new list with a single name.
    driver.execute(2030269095, """
        |UPDATE Fact
        |SET
        |  mes_27 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      bindString(0, mes_27)
      bindString(1, timestamp.let { resolver.timestampAdapter.encode(it) })
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269095) { emit ->
      emit("Fact")
    }
  }

    // ---- part from FactQueries.4.kt ----
    // Each update sets one measurement column and records the updated attribute name
    // once in the comma-separated updatedAttributes list.
    public fun queryAllIds(): Query<MaxMeasurementOrder> = getMaxMeasurementOrder { order ->
        toMaxMeasurementOrder(order?.toInt())
    }

    /**
     * value is the visitId. A null value selects rows whose visitId IS NULL. Soft-deleted rows are
     * included, because GetAllFactIdsInVisit does not filter on isDeleted.
     */
    public fun queryByValue(value: String?): Query<String> = GetAllFactIdsInVisit(value) { cursor ->
        readText01(cursor)
    }

    /**
     * COUNT(*) returns one row even when nothing matches, so getLong(0) is 0 then and the !! does
     * not fire. Soft-deleted rows are not counted here, so the count can be smaller than the size
     * of queryByValue's list for the same visit.
     */
    public fun countFactsInVisit(value: String?): Query<Long> = CountFactsInVisit(value) { cursor ->
        cursor.getLong(0)!!
    }

    /**
     * EXISTS also sees soft-deleted rows, so a fact removed by deleteFact still reports true;
     * after deleteAllFacts it reports false.
     */
    public fun doesFactExist(id: String): Query<Boolean> = DoesFactExist(id) { cursor ->
        readFlag01(cursor)
    }

    /**
     * Built inline through the Query factory with identifier, watched tables, driver, file label,
     * query label and SQL; it watches only Fact. It returns the historyId of all rows,
     * soft-deleted ones included. deleteFact gives a row a new random historyId, so that row's
     * entry differs after deletion.
     */
    public fun queryAllHistoryIds(): Query<String> = Query(
        -855105244,
        arrayOf("Fact"),
        driver,
        "Fact.sq",
        "getAllHistoryIds",
        "SELECT historyId FROM Fact"
    ) { cursor ->
        readText02(cursor)
    }

    /**
     * Removes all Fact rows, soft-deleted ones included, while deleteFact only flags one row. The
     * statement has no parameters, hence the count 0.
     */
    public fun deleteAllFacts() {
        driver.execute(-391214399, "DELETE FROM Fact", 0)
        // ::emitFactChange01 is passed as the emit callback, so Fact listeners re-query and then
        // see empty results.
        notifyQueries(-391214399, ::emitFactChange01)
    }

    public fun updateFactMes3(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        // The raw string has no margin prefix, so trimMargin is not needed. Apart from
        // indentation, the SQL is the same statement as in the margin-trimmed update methods.
        driver.execute(-1735622767,
            """UPDATE Fact
SET
  mes_3 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            // Inside the execute lambda, this is the SqlPreparedStatement, so this@FactQueries is
            // needed to give the binder the adapters.
            bindFactStatement01(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        // Same identifier as the execute call above; the emitter reports only "Fact".
        notifyQueries(-1735622767, ::emitFactChange01)
    }

    public fun updateFactMes6(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        // mes_6 is index 6 for selectFactById. The binder places value at 0 and factId at 5,
        // matching the SQL.
        driver.execute(-1735622764,
            """UPDATE Fact
SET
  mes_6 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindFactStatement01(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(-1735622764, ::emitFactChange01)
    }

    public fun updateFactMes11(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        // Like the other updates, a factId with no live row leaves the table unchanged while
        // listeners are still notified.
        driver.execute(2030269058,
            """UPDATE Fact
SET
  mes_11 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindFactStatement01(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269058, ::emitFactChange01)
    }

    public fun updateFactMes12(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        // A draft fact edited here stays a draft, so markPreparingForSync, which matches state !=
        // 'synced', will still move it to preparing_for_sync.
        driver.execute(2030269059,
            """UPDATE Fact
SET
  mes_12 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindFactStatement01(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269059, ::emitFactChange01)
    }

    public fun updateFactMes13(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        // The value is bound as text even if the column holds numbers. SQLite type affinity
        // decides how it is stored.
        driver.execute(2030269060,
            """UPDATE Fact
SET
  mes_13 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindFactStatement01(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269060, ::emitFactChange01)
    }

    public fun updateFactMes14(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        // A null value clears mes_14 but still adds the attribute name, so the list can name a
        // column that is now NULL.
        driver.execute(2030269061,
            """UPDATE Fact
SET
  mes_14 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindFactStatement01(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269061, ::emitFactChange01)
    }

    public fun updateFactMes15(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269062,
            """UPDATE Fact
SET
  mes_15 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindFactStatement01(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269062, ::emitFactChange01)
    }

    public fun updateFactMes28(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        // After this call, FactsByTimestampQuery compares against the new timestamp, so the row
        // may move from before to after a given cut-off.
        driver.execute(2030269096,
            """UPDATE Fact
SET
  mes_28 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindFactStatement01(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269096, ::emitFactChange01)
    }

    public fun updateFactMes29(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269097,
            """UPDATE Fact
SET
  mes_29 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindFactStatement01(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269097, ::emitFactChange01)
    }

    public fun updateFactMes30(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269119,
            """UPDATE Fact
SET
  mes_30 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindFactStatement01(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269119, ::emitFactChange01)
    }

    public fun updateFactMes43(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        // Same statement shape as updateMes40 through bindFactStatement01; only the column name
        // and identifier differ.
        driver.execute(2030269153,
            """UPDATE Fact
SET
  mes_43 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindFactStatement01(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269153, ::emitFactChange01)
    }

    public fun updateFactMes44(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269154,
            """UPDATE Fact
SET
  mes_44 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindFactStatement01(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269154, ::emitFactChange01)
    }

    public fun updateFactMes45(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269155,
            """UPDATE Fact
SET
  mes_45 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindFactStatement01(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269155, ::emitFactChange01)
    }

    public fun updateFactMes46(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269156,
            """UPDATE Fact
SET
  mes_46 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindFactStatement01(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269156, ::emitFactChange01)
    }

    public fun updateFactMes59(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        // mes_59 maps to index 59 in FactByIdQuery's CASE.
        driver.execute(2030269190,
            """UPDATE Fact
SET
  mes_59 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindFactStatement01(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269190, ::emitFactChange01)
    }

    public fun updateFactMes60(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269212,
            """UPDATE Fact
SET
  mes_60 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindFactStatement01(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269212, ::emitFactChange01)
    }

    public fun updateFactMes61(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269213,
            """UPDATE Fact
SET
  mes_61 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindFactStatement01(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269213, ::emitFactChange01)
    }

    public fun updateFactMes74(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        // The row's id is matched exactly. No row is created when the id is missing.
        driver.execute(2030269247,
            """UPDATE Fact
SET
  mes_74 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindFactStatement01(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269247, ::emitFactChange01)
    }

    public fun updateFactMes75(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269248,
            """UPDATE Fact
SET
  mes_75 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindFactStatement01(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269248, ::emitFactChange01)
    }

    public fun updateFactMes76(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269249,
            """UPDATE Fact
SET
  mes_76 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindFactStatement01(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269249, ::emitFactChange01)
    }

    public fun updateFactMes77(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        // Repeated calls with the same attribute keep one list entry, so the list length is
        // bounded by the number of distinct names used.
        driver.execute(2030269250,
            """UPDATE Fact
SET
  mes_77 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindFactStatement01(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269250, ::emitFactChange01)
    }

    public fun updateFactMes78(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269251,
            """UPDATE Fact
SET
  mes_78 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindFactStatement01(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269251, ::emitFactChange01)
    }

    // ---- part from FactQueries.5.kt ----
    // Measurement update, max-order, pending-sync and fact lookup queries on the Fact table.
    // Each updateMesN sets one measurement column, keeps draft rows as drafts, marks other rows
    // committed and adds the attribute once to the comma-separated updatedAttributes list.

  public fun updateMes62(
    mes_62: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    // The encoded timestamp is bound with bindString in this method, as it is in the other
    // updates.
    driver.execute(2030269214, """
    |UPDATE Fact
    |SET
    |  mes_62 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      // A null mes_62 clears the column. The attribute name is still recorded in
      // updatedAttributes.
      bindString(0, mes_62)
      // Stored as the Long from encode(). selectFactsByTimestamp turns it back with
      // Instant.decode, so both sides must use the same encoding.
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269214) { emit ->
      emit("Fact")
    }
  }

  /**
   * mes_79 is the highest index FactByIdQuery covers. selectFactById(79, id) reads back what this
   * writes; 80 or more returns NULL.
   */
  public fun updateMes79(
    mes_79: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269252, """
    |UPDATE Fact
    |SET
    |  mes_79 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_79)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269252) { emit ->
      emit("Fact")
    }
  }

  /**
   * Reads BrameTor, not Fact, and is registered only on that table, so Fact updates never
   * re-run it. MAX over an empty table still returns one row holding NULL, so the mapper must
   * accept null. The value is read with getString, so the mapper receives it as text.
   */
  public fun <T : Any> getMaxMeasurementOrder(mapper: (String?) -> T): Query<T> = Query(1257889365, arrayOf("BrameTor"), driver, "Fact.sq", "getMaxMeasurementOrder", "SELECT MAX(internalOrder) FROM BrameTor") { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * Turns a 'synced' row into 'committed', which markPreparingForSync will pick up because it
   * matches state != 'synced'.
   */
  public fun updateMes47(
    mes_47: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269157, """
    |UPDATE Fact
    |SET
    |  mes_47 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_47)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269157) { emit ->
      emit("Fact")
    }
  }

  /**
   * The list update uses instr, which returns a 1-based position, so any match gives a value above
   * 0.
   */
  public fun updateMes31(
    mes_31: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269120, """
    |UPDATE Fact
    |SET
    |  mes_31 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_31)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269120) { emit ->
      emit("Fact")
    }
  }

  /**
   * When the stored list is '', the CASE treats it like NULL and writes just the new name.
   */
  public fun updateMes16(
    mes_16: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269063, """
    |UPDATE Fact
    |SET
    |  mes_16 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_16)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269063) { emit ->
      emit("Fact")
    }
  }

  /**
   * Only this one column changes; the other mes columns and the mes_uploaded flags are left as
   * they are.
   */
  public fun updateMes63(
    mes_63: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269215, """
    |UPDATE Fact
    |SET
    |  mes_63 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_63)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269215) { emit ->
      emit("Fact")
    }
  }

  /**
   * Shortcut that wraps the first selected column in GetMeasurementValue, keeping a NULL as null.
   */
  public fun selectFactById(id: Long, factId: String): Query<GetMeasurementValue> = selectFactById(id, factId) { measurement_value ->
    GetMeasurementValue(measurement_value)
  }

  /**
   * An edit during a sync round turns 'preparing_for_sync' into 'committed', so markSynced does
   * not clear this change.
   */
  public fun updateMes48(
    mes_48: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269158, """
    |UPDATE Fact
    |SET
    |  mes_48 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_48)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269158) { emit ->
      emit("Fact")
    }
  }

  /**
   * A NULL in the first column reaches the mapper as null. Which rows match id and factId
   * is decided by FactByIdQuery.
   */
  public fun <T : Any> selectFactById(
    id: Long,
    factId: String,
    mapper: (String?) -> T,
  ): Query<T> = FactByIdQuery(id, factId) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * mes_32 is read back with selectFactById(32, factId).
   */
  public fun updateMes32(
    mes_32: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269121, """
    |UPDATE Fact
    |SET
    |  mes_32 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_32)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269121) { emit ->
      emit("Fact")
    }
  }

  /**
   * Like the others, this update has no effect on a row that deleteFact has soft-deleted.
   */
  public fun updateMes8(
    mes_8: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(-1735622762, """
    |UPDATE Fact
    |SET
    |  mes_8 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_8)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(-1735622762) { emit ->
      emit("Fact")
    }
  }

  /**
   * Two different names added in turn give "x" and then "x,y"; order of first addition is kept.
   */
  public fun updateMes17(
    mes_17: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269064, """
    |UPDATE Fact
    |SET
    |  mes_17 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_17)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269064) { emit ->
      emit("Fact")
    }
  }

  /**
   * Because the state becomes draft or committed, hasPendingSync is true after this call whenever
   * a live row was matched.
   */
  public fun updateMes64(
    mes_64: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269216, """
    |UPDATE Fact
    |SET
    |  mes_64 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_64)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269216) { emit ->
      emit("Fact")
    }
  }

  /**
   * The timestamp written here is what FactsByTimestampQuery compares, so the encoding must sort
   * the same way as the instants for that comparison to be meaningful.
   */
  public fun updateMes49(
    mes_49: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269159, """
    |UPDATE Fact
    |SET
    |  mes_49 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_49)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269159) { emit ->
      emit("Fact")
    }
  }

  /**
   * True when any Fact row, soft-deleted ones included, has a state other than 'synced' or a 0 in
   * any of mes_uploaded_0 to mes_uploaded_79. A row whose state or flag is NULL does not match on
   * that test, because comparisons with NULL are not true. An empty table gives false.
   */
  public fun hasPendingSync(): Query<Boolean> = Query(1797282285, arrayOf("Fact"), driver, "Fact.sq", "hasPendingSync", "SELECT EXISTS (SELECT 1 FROM Fact WHERE state != 'synced' OR (\n    mes_uploaded_0 = 0\n    OR mes_uploaded_1 = 0\n    OR mes_uploaded_2 = 0\n    OR mes_uploaded_3 = 0\n    OR mes_uploaded_4 = 0\n    OR mes_uploaded_5 = 0\n    OR mes_uploaded_6 = 0\n    OR mes_uploaded_7 = 0\n    OR mes_uploaded_8 = 0\n    OR mes_uploaded_9 = 0\n    OR mes_uploaded_10 = 0\n    OR mes_uploaded_11 = 0\n    OR mes_uploaded_12 = 0\n    OR mes_uploaded_13 = 0\n    OR mes_uploaded_14 = 0\n    OR mes_uploaded_15 = 0\n    OR mes_uploaded_16 = 0\n    OR mes_uploaded_17 = 0\n    OR mes_uploaded_18 = 0\n    OR mes_uploaded_19 = 0\n    OR mes_uploaded_20 = 0\n    OR mes_uploaded_21 = 0\n    OR mes_uploaded_22 = 0\n    OR mes_uploaded_23 = 0\n    OR mes_uploaded_24 = 0\n    OR mes_uploaded_25 = 0\n    OR mes_uploaded_26 = 0\n    OR mes_uploaded_27 = 0\n    OR mes_uploaded_28 = 0\n    OR mes_uploaded_29 = 0\n    OR mes_uploaded_30 = 0\n    OR mes_uploaded_31 = 0\n    OR mes_uploaded_32 = 0\n    OR mes_uploaded_33 = 0\n    OR mes_uploaded_34 = 0\n    OR mes_uploaded_35 = 0\n    OR mes_uploaded_36 = 0\n    OR mes_uploaded_37 = 0\n    OR mes_uploaded_38 = 0\n    OR mes_uploaded_39 = 0\n    OR mes_uploaded_40 = 0\n    OR mes_uploaded_41 = 0\n    OR mes_uploaded_42 = 0\n    OR mes_uploaded_43 = 0\n    OR mes_uploaded_44 = 0\n    OR mes_uploaded_45 = 0\n    OR mes_uploaded_46 = 0\n    OR mes_uploaded_47 = 0\n    OR mes_uploaded_48 = 0\n    OR mes_uploaded_49 = 0\n    OR mes_uploaded_50 = 0\n    OR mes_uploaded_51 = 0\n    OR mes_uploaded_52 = 0\n    OR mes_uploaded_53 = 0\n    OR mes_uploaded_54 = 0\n    OR mes_uploaded_55 = 0\n    OR mes_uploaded_56 = 0\n    OR mes_uploaded_57 = 0\n    OR mes_uploaded_58 = 0\n    OR mes_uploaded_59 = 0\n    OR mes_uploaded_60 = 0\n    OR mes_uploaded_61 = 0\n    OR mes_uploaded_62 = 0\n    OR mes_uploaded_63 = 0\n    OR mes_uploaded_64 = 0\n    OR mes_uploaded_65 = 0\n    OR mes_uploaded_66 = 0\n    OR mes_uploaded_67 = 0\n    OR mes_uploaded_68 = 0\n    OR mes_uploaded_69 = 0\n    OR mes_uploaded_70 = 0\n    OR mes_uploaded_71 = 0\n    OR mes_uploaded_72 = 0\n    OR mes_uploaded_73 = 0\n    OR mes_uploaded_74 = 0\n    OR mes_uploaded_75 = 0\n    OR mes_uploaded_76 = 0\n    OR mes_uploaded_77 = 0\n    OR mes_uploaded_78 = 0\n    OR mes_uploaded_79 = 0\n))") { cursor ->
    if (cursor.getLong(0) != null) {
      // The column is read a second time. The outer null test has already ruled out NULL, so check
      // does not fail here.
      val value_ = cursor.getLong(0)
      check(value_ != null) { "Required value was NULL." }
      // EXISTS yields 0 or 1, so 1 maps to true and 0 to false.
      value_ == 1L
    } else {
      // Reached only if the EXISTS column is NULL, which the EXISTS query does not produce.
      error("ResultSet returned null for hasPendingSync.")
    }
  }

  /**
   * mes_33 is index 33 for FactByIdQuery.
   */
  public fun updateMes33(
    mes_33: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269122, """
    |UPDATE Fact
    |SET
    |  mes_33 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_33)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269122) { emit ->
      emit("Fact")
    }
  }

  /**
   * The single-digit columns use the same statement shape as the two-digit ones; only the column
   * name and identifier change.
   */
  public fun updateMes9(
    mes_9: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(-1735622761, """
    |UPDATE Fact
    |SET
    |  mes_9 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_9)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(-1735622761) { emit ->
      emit("Fact")
    }
  }

  /**
   * A row whose state is NULL becomes 'committed' here, because NULL = 'draft' is not true.
   */
  public fun updateMes18(
    mes_18: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269065, """
    |UPDATE Fact
    |SET
    |  mes_18 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_18)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269065) { emit ->
      emit("Fact")
    }
  }

  /**
   * An unknown factId leaves the table as it is, while notifyQueries still triggers a re-query.
   */
  public fun updateMes65(
    mes_65: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269217, """
    |UPDATE Fact
    |SET
    |  mes_65 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_65)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269217) { emit ->
      emit("Fact")
    }
  }

  /**
   * FactsByTimestampQuery selects one EXISTS column: true when a fact older than the timestamp
   * still waits for sync.
   */
  public fun selectFactsByTimestamp(timestamp: Instant): Query<Boolean> = FactsByTimestampQuery(timestamp) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * mes_5 and mes_50 are separate entries in updatedAttributes if those are the names used,
   * because the comma-wrapped test does not match one inside the other.
   */
  public fun updateMes5(
    mes_5: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(-1735622765, """
    |UPDATE Fact
    |SET
    |  mes_5 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_5)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(-1735622765) { emit ->
      emit("Fact")
    }
  }

  /**
   * The id condition and isDeleted = 0 together restrict the update to live rows with that id.
   */
  public fun updateMes34(
    mes_34: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269123, """
    |UPDATE Fact
    |SET
    |  mes_34 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_34)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269123) { emit ->
      emit("Fact")
    }
  }

    // ---- part from FactQueries.6.kt ----
    // Write queries on the Fact table. Each updateMesN sets one mes column and the timestamp,
    // keeps drafts as drafts and adds updatedAttribute to the comma-separated updatedAttributes list.

    fun deleteFact(id: String) {
        // Soft delete: the row stays, isDeleted becomes 1, historyId gets new lowercase hex in
        // groups of 8, 4, 4, 4 and 12 characters from random bytes, timestamp gets SQLite's
        // current UTC time as year-month-day, T, hours:minutes:seconds with milliseconds, then Z,
        // and state becomes 'committed'. The WHERE clause has no isDeleted test, so deleting again
        // gives a fresh historyId and timestamp.
        driver.execute(1586584971,
                "UPDATE Fact SET\n    isDeleted = 1,\n    historyId = LOWER(HEX(RANDOMBLOB(4))) || '-' || LOWER(HEX(RANDOMBLOB(2))) || '-' || LOWER(HEX(RANDOMBLOB(2))) || '-' || LOWER(HEX(RANDOMBLOB(2))) || '-' || LOWER(HEX(RANDOMBLOB(6))),\n    timestamp = strftime('%Y-%m-%dT%H:%M:%fZ', 'now'),\n    state = 'committed'\nWHERE id = ?",
                1) { bindString(0, id) }
        // Listeners re-query, and countFactsInVisit drops the row, while doesFactExist and
        // queryByValue still include it.
        notifyQueries(1586584971) { emitter -> emitFactChange01(emitter) }
    }

    fun updateMes19(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        // The SQL is written with \n escapes in one string. It is the same statement as the
        // margin-trimmed updates, with six parameters.
        driver.execute(2030269066,
                "UPDATE Fact\nSET\n  mes_19 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) {
                    bindFactStatement01(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, this)
                }
        notifyQueries(2030269066) { emitter -> emitFactChange01(emitter) }
    }

    fun updateMes66(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        driver.execute(2030269218,
                "UPDATE Fact\nSET\n  mes_66 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) {
                    bindFactStatement01(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, this)
                }
        notifyQueries(2030269218) { emitter -> emitFactChange01(emitter) }
    }

    fun updateMes50(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        driver.execute(2030269181,
                "UPDATE Fact\nSET\n  mes_50 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) {
                    bindFactStatement01(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, this)
                }
        notifyQueries(2030269181) { emitter -> emitFactChange01(emitter) }
    }

    fun updateMes35(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        driver.execute(2030269124,
                "UPDATE Fact\nSET\n  mes_35 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) {
                    bindFactStatement01(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, this)
                }
        notifyQueries(2030269124) { emitter -> emitFactChange01(emitter) }
    }

    /**
     * Finishes a sync round for rows in 'preparing_for_sync' only. Rows edited since
     * markPreparingForSync are 'committed' and stay unsynced.
     */
    fun markSynced() {
        // Clearing updatedAttributes to NULL makes the next update start a new list with one name.
        driver.execute(-399460292,
                "UPDATE Fact SET state = 'synced', updatedAttributes = NULL WHERE state = 'preparing_for_sync'",
                0)
        notifyQueries(-399460292) { emitter -> emitFactChange01(emitter) }
    }

    fun updateMes2(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        driver.execute(-1735622768,
                "UPDATE Fact\nSET\n  mes_2 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) {
                    bindFactStatement01(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, this)
                }
        notifyQueries(-1735622768) { emitter -> emitFactChange01(emitter) }
    }

    fun updateMes67(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        driver.execute(2030269219,
                "UPDATE Fact\nSET\n  mes_67 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) {
                    bindFactStatement01(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, this)
                }
        notifyQueries(2030269219) { emitter -> emitFactChange01(emitter) }
    }

    fun updateMes51(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        driver.execute(2030269182,
                "UPDATE Fact\nSET\n  mes_51 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) {
                    bindFactStatement01(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, this)
                }
        notifyQueries(2030269182) { emitter -> emitFactChange01(emitter) }
    }

    /**
     * Per-trial form of markSynced. It affects only rows whose datasetId belongs to a Dataset with
     * this trialId.
     */
    fun markTrialSynced(trialId: Int) {
        // The CTE lists the Dataset ids of the trial, and datasetId IN TrialDatasets limits the
        // update to those. A trial with no datasets updates no row.
        driver.execute(-960083927,
                "WITH TrialDatasets AS (SELECT id FROM Dataset WHERE trialId = ?)\nUPDATE Fact SET state = 'synced', updatedAttributes = NULL WHERE state = 'preparing_for_sync' AND datasetId IN TrialDatasets",
                1) {
                    // trialId is converted to its stored Long by datasetAdapter.trialIdAdapter, so
                    // the comparison uses the same form as Dataset.trialId.
                    bindLong(0, datasetAdapter.trialIdAdapter.encode(trialId))
                }
        notifyQueries(-960083927) { emitter -> emitFactChange01(emitter) }
    }

    fun updateMes36(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        driver.execute(2030269125,
                "UPDATE Fact\nSET\n  mes_36 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) {
                    bindFactStatement01(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, this)
                }
        notifyQueries(2030269125) { emitter -> emitFactChange01(emitter) }
    }

    fun updateMes20(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        driver.execute(2030269088,
                "UPDATE Fact\nSET\n  mes_20 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) {
                    bindFactStatement01(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, this)
                }
        notifyQueries(2030269088) { emitter -> emitFactChange01(emitter) }
    }

    fun updateMes68(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        driver.execute(2030269220,
                "UPDATE Fact\nSET\n  mes_68 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) {
                    bindFactStatement01(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, this)
                }
        notifyQueries(2030269220) { emitter -> emitFactChange01(emitter) }
    }

    fun updateMes52(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        driver.execute(2030269183,
                "UPDATE Fact\nSET\n  mes_52 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) {
                    bindFactStatement01(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, this)
                }
        notifyQueries(2030269183) { emitter -> emitFactChange01(emitter) }
    }

    /**
     * Starts a sync round: every row not in 'synced', including drafts and soft-deleted rows,
     * becomes 'preparing_for_sync'. A row with NULL state is not matched, because NULL != 'synced'
     * is not true.
     */
    fun markPreparingForSync() {
        // Running this twice is harmless, because rows already in 'preparing_for_sync' just keep
        // that state.
        driver.execute(-380849288,
                "UPDATE Fact SET state = 'preparing_for_sync' WHERE state != 'synced'",
                0)
        notifyQueries(-380849288) { emitter -> emitFactChange01(emitter) }
    }

    fun updateMes37(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        driver.execute(2030269126,
                "UPDATE Fact\nSET\n  mes_37 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) {
                    bindFactStatement01(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, this)
                }
        notifyQueries(2030269126) { emitter -> emitFactChange01(emitter) }
    }

    fun updateMes21(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        driver.execute(2030269089,
                "UPDATE Fact\nSET\n  mes_21 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) {
                    bindFactStatement01(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, this)
                }
        notifyQueries(2030269089) { emitter -> emitFactChange01(emitter) }
    }

    fun updateMes69(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        driver.execute(2030269221,
                "UPDATE Fact\nSET\n  mes_69 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) {
                    bindFactStatement01(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, this)
                }
        notifyQueries(2030269221) { emitter -> emitFactChange01(emitter) }
    }

    /**
     * Per-trial form of markPreparingForSync, limited to facts whose dataset belongs to the given
     * trial.
     */
    fun markTrialPreparingForSync(trialId: Int) {
        // Same CTE as markTrialSynced. getTrialIdsForSync will then list this trial while any of
        // its facts stay in 'preparing_for_sync'.
        driver.execute(1438730085,
                "WITH TrialDatasets AS (SELECT id FROM Dataset WHERE trialId = ?)\nUPDATE Fact SET state = 'preparing_for_sync' WHERE state != 'synced' AND datasetId IN TrialDatasets",
                1) {
                    bindLong(0, datasetAdapter.trialIdAdapter.encode(trialId))
                }
        notifyQueries(1438730085) { emitter -> emitFactChange01(emitter) }
    }

    fun updateMes53(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        driver.execute(2030269184,
                "UPDATE Fact\nSET\n  mes_53 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) {
                    bindFactStatement01(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, this)
                }
        notifyQueries(2030269184) { emitter -> emitFactChange01(emitter) }
    }

    fun updateMes38(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        driver.execute(2030269127,
                "UPDATE Fact\nSET\n  mes_38 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) {
                    bindFactStatement01(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, this)
                }
        notifyQueries(2030269127) { emitter -> emitFactChange01(emitter) }
    }

    fun updateMes22(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        driver.execute(2030269090,
                "UPDATE Fact\nSET\n  mes_22 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) {
                    bindFactStatement01(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, this)
                }
        notifyQueries(2030269090) { emitter -> emitFactChange01(emitter) }
    }

    fun updateMes7(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        driver.execute(-1735622763,
                "UPDATE Fact\nSET\n  mes_7 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) {
                    bindFactStatement01(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, this)
                }
        notifyQueries(-1735622763) { emitter -> emitFactChange01(emitter) }
    }

    /**
     * Sets isInvalid on all rows whose id is in the collection. Soft-deleted rows are included,
     * since there is no isDeleted test.
     */
    fun setInvalid(isInvalid: Boolean, id: Collection<String>) {
        // For three ids this yields three ? marks in parentheses, so the SQL ends with "id IN"
        // followed by that list.
        val idIndexes = createArguments(id.size)
        // The SQL text depends on id.size, so the statement runs with a null identifier rather
        // than a fixed one. The parameter count is the flag plus one per id.
        driver.execute(null, "UPDATE Fact SET isInvalid = ? WHERE id IN " + idIndexes, id.size + 1) {
                    bindBoolean(0, isInvalid)
                    // Index 0 holds the flag, so ids start at 1. A duplicate id is bound twice but
                    // updates its row once.
                    id.forEachIndexed { index, id_ -> bindString(index + 1, id_) }
                }
        // Listeners are keyed by the table name, so the fixed identifier here does not need to
        // match the null one used for execute.
        notifyQueries(1159717167) { emitter -> emitFactChange01(emitter) }
    }

    fun updateMes54(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        driver.execute(2030269185,
                "UPDATE Fact\nSET\n  mes_54 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) {
                    bindFactStatement01(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, this)
                }
        notifyQueries(2030269185) { emitter -> emitFactChange01(emitter) }
    }

    fun updateMes39(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        driver.execute(2030269128,
                "UPDATE Fact\nSET\n  mes_39 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) {
                    bindFactStatement01(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, this)
                }
        notifyQueries(2030269128) { emitter -> emitFactChange01(emitter) }
    }


    // ---- part from FactQueries.7.kt ----

public fun updateMeasurement23(
    mes_23: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ): Unit {
    // Same single-column update, written with underscores in the identifier literal; the value is
    // unchanged by them.
    driver.execute(2_030_269_091, """
    |UPDATE Fact
    |SET
    |  mes_23 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_23)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2_030_269_091) { emit ->
      emit("Fact")
    }
  }

  /**
   * mes_70 is read back by selectFactById(70, factId).
   */
  public fun updateMeasurement70(
    mes_70: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ): Unit {
    driver.execute(2_030_269_243, """
    |UPDATE Fact
    |SET
    |  mes_70 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_70)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2_030_269_243) { emit ->
      emit("Fact")
    }
  }

  /**
   * Sets isOptional for all rows whose id is in the collection, deleted or not.
   */
  public fun setOptionalByIds(isOptional: Boolean, id: Collection<String>): Unit {
    // For two ids the SQL becomes "UPDATE Fact SET isOptional = ? WHERE id IN" followed by two ?
    // marks in parentheses, with 3 parameters in total.
    val idsIndexes = createArguments(count = id.size)
    driver.execute(null, """
    |UPDATE Fact SET isOptional = ? WHERE id IN $idsIndexes
    """.trimMargin(), 1 + id.size) {
      // The flag takes index 0, so the ids are bound from index 1 in iteration order.
      bindBoolean(0, isOptional)
      id.forEachIndexed { index, factId ->
        bindString(index + 1, factId)
      }
    }
    // The fixed identifier here differs from the null one passed to execute. The emitted table
    // name alone decides which listeners re-query.
    notifyQueries(888_685_352) { emit ->
      emit("Fact")
    }
  }

  public fun updateMeasurement55(
    mes_55: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ): Unit {
    driver.execute(2_030_269_186, """
    |UPDATE Fact
    |SET
    |  mes_55 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_55)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2_030_269_186) { emit ->
      emit("Fact")
    }
  }

  /**
   * Update a measurement and record its type as updated
   */
  public fun updateMeasurement4(
    mes_4: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ): Unit {
    // mes_4 is index 4 in FactByIdQuery's CASE.
    driver.execute(-1_735_622_766, """
    |UPDATE Fact
    |SET
    |  mes_4 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_4)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(-1_735_622_766) { emit ->
      emit("Fact")
    }
  }

  public fun updateMeasurement24(
    mes_24: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ): Unit {
    driver.execute(2_030_269_092, """
    |UPDATE Fact
    |SET
    |  mes_24 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_24)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2_030_269_092) { emit ->
      emit("Fact")
    }
  }

  public fun updateMeasurement71(
    mes_71: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ): Unit {
    driver.execute(2_030_269_244, """
    |UPDATE Fact
    |SET
    |  mes_71 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_71)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2_030_269_244) { emit ->
      emit("Fact")
    }
  }

  public fun updateMeasurement0(
    mes_0: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ): Unit {
    // mes_0 is the lowest index: selectFactById(0, factId) reads it.
    driver.execute(-1_735_622_770, """
    |UPDATE Fact
    |SET
    |  mes_0 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_0)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(-1_735_622_770) { emit ->
      emit("Fact")
    }
  }

  public fun updateMeasurement56(
    mes_56: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ): Unit {
    driver.execute(2_030_269_187, """
    |UPDATE Fact
    |SET
    |  mes_56 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_56)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2_030_269_187) { emit ->
      emit("Fact")
    }
  }

  /**
   * Query for one id whose result has a single 0/1 column. It listens on Fact, so any write here
   * that emits "Fact" re-runs it.
   */
  private inner class DoesFactExist<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The identifier is fixed because the SQL text never changes; only the bound id does.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-366_374_211,
        """SELECT EXISTS (SELECT 1 FROM Fact WHERE id = ?)""", mapper, 1) {
      bindString(0, id)
    }

    /**
     * The listener is attached to "Fact" only; it is removed in removeListener with the same table
     * name.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Fact", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Fact", listener = listener)
    }

    override fun toString(): String = "Fact.sq:doesFactExist"
  }

  /**
   * Counts live facts in one visit. The SQL has two forms, chosen by whether visitId is null.
   */
  private inner class CountFactsInVisit<out T : Any>(
    public val visitId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // visitId = ? with NULL bound is never true, so a null visitId switches the operator to IS,
      // which treats NULL as equal to NULL. For example, null gives "visitId IS ?" and counts rows
      // with no visit.
      val visitIdOperator = if (visitId == null) {
          "IS"
      } else {
          "="
      }
      // The SQL text has two forms, so the statement runs with a null identifier instead of one
      // fixed id.
      return driver.executeQuery(null,
        """SELECT COUNT(*) FROM Fact WHERE isDeleted = 0 AND visitId $visitIdOperator ?""", mapper, 1) {
          bindString(0, visitId)
      }
    }

    override fun addListener(listener: Listener) {
      driver.addListener("Fact", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Fact", listener = listener)
    }

    override fun toString(): String = "Fact.sq:countFactsInVisit"
  }

  /**
   * Same null handling as CountFactsInVisit, but without isDeleted = 0, so soft-deleted facts are
   * returned too.
   */
  private inner class GetAllFactIdsInVisit<out T : Any>(
    public val visitId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * "IS" is chosen for null so that rows whose visitId is NULL can match; "=" would return
     * nothing for them.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val visitIdOperator = if (visitId == null) {
          "IS"
      } else {
          "="
      }
      return driver.executeQuery(null,
        """SELECT id FROM Fact WHERE visitId $visitIdOperator ?""", mapper, 1) {
            bindString(0, visitId)
      }
    }

    override fun addListener(listener: Listener) {
      driver.addListener("Fact", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Fact", listener = listener)
    }

    override fun toString(): String = "Fact.sq:getAllFactIdsInVisit"
  }

  /**
   * index picks which mes column is returned, 0 to 79. Any other index falls through the CASE,
   * which has no ELSE, so it returns NULL. A missing or soft-deleted fact gives no row at all.
   */
  private inner class FactByIdQuery<out T : Any>(
    public val index: Long,
    public val factId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * For example, index 12 selects mes_12 as measurement_value. The CASE is evaluated for each
     * row matched by the id condition.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1_228_067_734, """
    |SELECT
    |    CASE ?
    |        WHEN 0  THEN mes_0
    |        WHEN 1  THEN mes_1
    |        WHEN 2  THEN mes_2
    |        WHEN 3  THEN mes_3
    |        WHEN 4  THEN mes_4
    |        WHEN 5  THEN mes_5
    |        WHEN 6  THEN mes_6
    |        WHEN 7  THEN mes_7
    |        WHEN 8  THEN mes_8
    |        WHEN 9  THEN mes_9
    |        WHEN 10 THEN mes_10
    |        WHEN 11 THEN mes_11
    |        WHEN 12 THEN mes_12
    |        WHEN 13 THEN mes_13
    |        WHEN 14 THEN mes_14
    |        WHEN 15 THEN mes_15
    |        WHEN 16 THEN mes_16
    |        WHEN 17 THEN mes_17
    |        WHEN 18 THEN mes_18
    |        WHEN 19 THEN mes_19
    |        WHEN 20 THEN mes_20
    |        WHEN 21 THEN mes_21
    |        WHEN 22 THEN mes_22
    |        WHEN 23 THEN mes_23
    |        WHEN 24 THEN mes_24
    |        WHEN 25 THEN mes_25
    |        WHEN 26 THEN mes_26
    |        WHEN 27 THEN mes_27
    |        WHEN 28 THEN mes_28
    |        WHEN 29 THEN mes_29
    |        WHEN 30 THEN mes_30
    |        WHEN 31 THEN mes_31
    |        WHEN 32 THEN mes_32
    |        WHEN 33 THEN mes_33
    |        WHEN 34 THEN mes_34
    |        WHEN 35 THEN mes_35
    |        WHEN 36 THEN mes_36
    |        WHEN 37 THEN mes_37
    |        WHEN 38 THEN mes_38
    |        WHEN 39 THEN mes_39
    |        WHEN 40 THEN mes_40
    |        WHEN 41 THEN mes_41
    |        WHEN 42 THEN mes_42
    |        WHEN 43 THEN mes_43
    |        WHEN 44 THEN mes_44
    |        WHEN 45 THEN mes_45
    |        WHEN 46 THEN mes_46
    |        WHEN 47 THEN mes_47
    |        WHEN 48 THEN mes_48
    |        WHEN 49 THEN mes_49
    |        WHEN 50 THEN mes_50
    |        WHEN 51 THEN mes_51
    |        WHEN 52 THEN mes_52
    |        WHEN 53 THEN mes_53
    |        WHEN 54 THEN mes_54
    |        WHEN 55 THEN mes_55
    |        WHEN 56 THEN mes_56
    |        WHEN 57 THEN mes_57
    |        WHEN 58 THEN mes_58
    |        WHEN 59 THEN mes_59
    |        WHEN 60 THEN mes_60
    |        WHEN 61 THEN mes_61
    |        WHEN 62 THEN mes_62
    |        WHEN 63 THEN mes_63
    |        WHEN 64 THEN mes_64
    |        WHEN 65 THEN mes_65
    |        WHEN 66 THEN mes_66
    |        WHEN 67 THEN mes_67
    |        WHEN 68 THEN mes_68
    |        WHEN 69 THEN mes_69
    |        WHEN 70 THEN mes_70
    |        WHEN 71 THEN mes_71
    |        WHEN 72 THEN mes_72
    |        WHEN 73 THEN mes_73
    |        WHEN 74 THEN mes_74
    |        WHEN 75 THEN mes_75
    |        WHEN 76 THEN mes_76
    |        WHEN 77 THEN mes_77
    |        WHEN 78 THEN mes_78
    |        WHEN 79 THEN mes_79
    |    END AS measurement_value
    |FROM Fact
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), mapper, 2) {
      // index is bound with bindLong, so CASE ? compares as an integer against WHEN 12. A text
      // value such as "12" would not match the integer branches.
      bindLong(0, index)
      bindString(1, factId)
    }

    override fun addListener(listener: Listener) {
      driver.addListener("Fact", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Fact", listener = listener)
    }

    override fun toString(): String = "Fact.sq:getMeasurementValue"
  }

  /**
   * Answers whether any fact with a timestamp before the given Instant is still unsynced or has a
   * 0 upload flag. Soft-deleted rows count too.
   */
  private inner class FactsByTimestampQuery<out T : Any>(
    public val timestamp: Instant,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * timestamp < ? compares the stored value with the encoded Instant. Rows with a NULL timestamp
     * never match, and the order is only meaningful if the encoding sorts like the instants.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-223_265_382, """
    |SELECT EXISTS (SELECT 1 FROM Fact WHERE timestamp < ? AND (state != 'synced' OR (
    |    mes_uploaded_0 = 0
    |    OR mes_uploaded_1 = 0
    |    OR mes_uploaded_2 = 0
    |    OR mes_uploaded_3 = 0
    |    OR mes_uploaded_4 = 0
    |    OR mes_uploaded_5 = 0
    |    OR mes_uploaded_6 = 0
    |    OR mes_uploaded_7 = 0
    |    OR mes_uploaded_8 = 0
    |    OR mes_uploaded_9 = 0
    |    OR mes_uploaded_10 = 0
    |    OR mes_uploaded_11 = 0
    |    OR mes_uploaded_12 = 0
    |    OR mes_uploaded_13 = 0
    |    OR mes_uploaded_14 = 0
    |    OR mes_uploaded_15 = 0
    |    OR mes_uploaded_16 = 0
    |    OR mes_uploaded_17 = 0
    |    OR mes_uploaded_18 = 0
    |    OR mes_uploaded_19 = 0
    |    OR mes_uploaded_20 = 0
    |    OR mes_uploaded_21 = 0
    |    OR mes_uploaded_22 = 0
    |    OR mes_uploaded_23 = 0
    |    OR mes_uploaded_24 = 0
    |    OR mes_uploaded_25 = 0
    |    OR mes_uploaded_26 = 0
    |    OR mes_uploaded_27 = 0
    |    OR mes_uploaded_28 = 0
    |    OR mes_uploaded_29 = 0
    |    OR mes_uploaded_30 = 0
    |    OR mes_uploaded_31 = 0
    |    OR mes_uploaded_32 = 0
    |    OR mes_uploaded_33 = 0
    |    OR mes_uploaded_34 = 0
    |    OR mes_uploaded_35 = 0
    |    OR mes_uploaded_36 = 0
    |    OR mes_uploaded_37 = 0
    |    OR mes_uploaded_38 = 0
    |    OR mes_uploaded_39 = 0
    |    OR mes_uploaded_40 = 0
    |    OR mes_uploaded_41 = 0
    |    OR mes_uploaded_42 = 0
    |    OR mes_uploaded_43 = 0
    |    OR mes_uploaded_44 = 0
    |    OR mes_uploaded_45 = 0
    |    OR mes_uploaded_46 = 0
    |    OR mes_uploaded_47 = 0
    |    OR mes_uploaded_48 = 0
    |    OR mes_uploaded_49 = 0
    |    OR mes_uploaded_50 = 0
    |    OR mes_uploaded_51 = 0
    |    OR mes_uploaded_52 = 0
    |    OR mes_uploaded_53 = 0
    |    OR mes_uploaded_54 = 0
    |    OR mes_uploaded_55 = 0
    |    OR mes_uploaded_56 = 0
    |    OR mes_uploaded_57 = 0
    |    OR mes_uploaded_58 = 0
    |    OR mes_uploaded_59 = 0
    |    OR mes_uploaded_60 = 0
    |    OR mes_uploaded_61 = 0
    |    OR mes_uploaded_62 = 0
    |    OR mes_uploaded_63 = 0
    |    OR mes_uploaded_64 = 0
    |    OR mes_uploaded_65 = 0
    |    OR mes_uploaded_66 = 0
    |    OR mes_uploaded_67 = 0
    |    OR mes_uploaded_68 = 0
    |    OR mes_uploaded_69 = 0
    |    OR mes_uploaded_70 = 0
    |    OR mes_uploaded_71 = 0
    |    OR mes_uploaded_72 = 0
    |    OR mes_uploaded_73 = 0
    |    OR mes_uploaded_74 = 0
    |    OR mes_uploaded_75 = 0
    |    OR mes_uploaded_76 = 0
    |    OR mes_uploaded_77 = 0
    |    OR mes_uploaded_78 = 0
    |    OR mes_uploaded_79 = 0
    |)))
    """.trimMargin(), mapper, 1) {
      // The cut-off goes through the same timestampAdapter as the update methods, so both sides of
      // the comparison are in the same format.
      bindString(0, resolver.timestampAdapter.encode(timestamp))
    }

    override fun addListener(listener: Listener) {
      driver.addListener("Fact", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Fact", listener = listener)
    }

    override fun toString(): String = "Fact.sq:hasPendingSyncBeforeDate"
  }

    /**
     * The trials whose facts wait in preparing_for_sync: the v1 request (getForSync) reads their facts trial by trial.
     */
    public fun getTrialIdsForSync(): Query<Int> = TrialIdsForSyncQuery(SyncState.PREPARING_FOR_SYNC.apiValue) { cursor ->
        cursor.getLong(0)!!.toInt()
    }

    /**
     * Lists each trial that has at least one fact in the bound state, once, via the Dataset join.
     * The mapper in getTrialIdsForSync reads column 0 with getLong(0)!!.toInt(), so a NULL trialId
     * throws there.
     */
    private inner class TrialIdsForSyncQuery<T : Any>(
        private val state: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * state comes from SyncState.PREPARING_FOR_SYNC.apiValue. It must equal the text
         * markPreparingForSync writes, 'preparing_for_sync', for any trial to be found. The
         * identifier is null.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(null, """SELECT DISTINCT Dataset.trialId FROM Fact JOIN Dataset ON Dataset.id = Fact.datasetId WHERE Fact.state = ?""", mapper, 1) {
                bindString(0, state)
            }

        override fun addListener(listener: Query.Listener) {
            // The query listens on both Fact and Dataset, so a change to either table re-runs it.
            driver.addListener("Fact", "Dataset", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("Fact", "Dataset", listener = listener)
        }

        override fun toString(): String = "Fact.sq:getTrialIdsForSync"
    }
}
