/*
 * Reads, inserts and clears rows of the DerivedTraitUnit table through a SqlDriver, converting the
 * Int id with the adapter's brameTorIdAdapter on every bind and read. Reads return a Query whose
 * listeners are registered under the table name "DerivedTraitUnit". Insert and deleteAll call
 * notifyQueries with that same name after they execute, so any listening query is told to run
 * again after a write.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class DerivedTraitUnitQueries(
  driver: SqlDriver,
  private val DerivedTraitUnitAdapter: DerivedTraitUnit.Adapters,
) : TransacterImpl(driver) {
  /**
   * Uses a mapper that builds a DerivedTraitUnit from the two columns, in column order.
   */
  public fun getByMeasurementIds(brameTorId: Collection<Int>):
      Query<DerivedTraitUnit> = getByMeasurementIds(brameTorId) { brameTorId_, unitLabel ->
    DerivedTraitUnit(
      brameTorId_,
      unitLabel
    )
  }

  /**
   * Columns are read by position, brameTorId then unitLabel; a null in either throws.
   */
  public fun <T : Any> getByMeasurementIds(brameTorId: Collection<Int>, mapper: (
    brameTorId: Int,
    unitLabel: String,
  ) -> T): Query<T> = ByMeasurementIdQuery(brameTorId) { cursor ->
    mapper(
      DerivedTraitUnitAdapter.brameTorIdAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!
    )
  }

  public fun insert(
    brameTorId: Int,
    unitLabel: String,
  ) {
    // The same integer identifier is passed to notifyQueries below; bind indices start at 0.
    driver.execute(-1529370441, "INSERT INTO DerivedTraitUnit (brameTorId, unitLabel) VALUES (?, ?)", 2) {
      bindLong(0, DerivedTraitUnitAdapter.brameTorIdAdapter.encode(brameTorId))
      bindString(1, unitLabel)
    }
    notifyQueries(-1529370441) { emit ->
      emit("DerivedTraitUnit")
    }
  }

  /**
   * Takes no bind arguments, then notifies listeners of the table even if no row was deleted.
   */
  public fun deleteAll() {
    driver.execute(-1063629837, """DELETE FROM DerivedTraitUnit""", 0)
    notifyQueries(-1063629837) { emit ->
      emit("DerivedTraitUnit")
    }
  }

  private inner class ByMeasurementIdQuery<out T : Any>(
    public val brameTorId: Collection<Int>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DerivedTraitUnit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DerivedTraitUnit", listener = listener)
    }

    /**
     * The number of placeholders comes from the collection size: two ids give two placeholders,
     * bound at indices 0 and 1 in iteration order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
        "SELECT * FROM DerivedTraitUnit WHERE brameTorId IN " + createArguments(brameTorId.size),
        mapper, brameTorId.size) {
      brameTorId.forEachIndexed { index, brameTorId_ ->
        bindLong(index + 0, DerivedTraitUnitAdapter.brameTorIdAdapter.encode(brameTorId_))
      }
    }

    override fun toString(): String = "DerivedTraitUnit.sq:getByMeasurementId"
  }
}
