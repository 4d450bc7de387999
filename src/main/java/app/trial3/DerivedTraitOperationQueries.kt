/*
 * Stores pending derived-trait operations in the DerivedTraitOperation table and reads them back
 * filtered by brameTorId. Each insert method writes one row whose type column is fixed in its SQL
 * ('create', 'update', 'delete', 'drop' or 'calculate'), then calls notifyQueries with the table
 * name. The two read methods return Query objects whose inner classes build their IN placeholder
 * lists when executed, bind Int ids as Longs through the adapters, and register listeners under
 * that same table name, so every write here re-runs them. The mappers read cursor columns by
 * position, so each SELECT's column order must match those reads.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.database.SqlOperation

/**
 * Every Int id bound or read, and every type value read, goes through this adapter object.
 */
class DerivedTraitOperationQueries(
  driver: SqlDriver,
  private val DerivedTraitOperationAdapter: VisitMeasurementAdapters,
) : TransacterImpl(driver) {
  /**
   * Removes every row whatever its type, then notifies so any open query built here re-runs.
   */
  public fun deleteAll(): kotlin.Unit {
    driver.execute(
      -1_841_485_747,
      """DELETE FROM DerivedTraitOperation""",
      0
    )
    // Listeners registered through addListener("DerivedTraitOperation") are the ones woken by this
    // emit.
    notifyQueries(-1_841_485_747) { emit ->
      emit("DerivedTraitOperation")
    }
  }

  /**
   * Uses the generic overload with a mapper that wraps the three columns, in SELECT order, into
   * GetAggregationRecipeForMeasurementMetas.
   */
  public fun getAggregationRecipeForMeasurementMetas(brameTorId: Collection<Int>):
      Query<GetAggregationRecipeForMeasurementMetas> = getAggregationRecipeForMeasurementMetas(brameTorId) { operation_, brameTorId_, type ->
    GetAggregationRecipeForMeasurementMetas(
      operation_,
      brameTorId_,
      type
    )
  }

  /**
   * Only 'delete' and 'update' rows are returned, and DISTINCT collapses identical (operation,
   * brameTorId, type) triples. A NULL in any of the three columns throws on the !! reads.
   */
  public fun <T : Any> getAggregationRecipeForMeasurementMetas(brameTorId: Collection<Int>, mapper: (
    operation: String,
    brameTorId: Int,
    type: SqlOperation,
  ) -> T): Query<T> = AggregationRecipeQuery(brameTorId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      DerivedTraitOperationAdapter.brameTorIdAdapter.decode(cursor.getLong(1)!!),
      DerivedTraitOperationAdapter.typeAdapter.decode(cursor.getString(2)!!)
    )
  }

  /**
   * Uses the generic overload with a mapper that packs the four columns into CalculationQuery.
   */
  public fun getCalculationQuery(brameTorId: Collection<Int>,
      scheduledVisitId: Collection<Int?>): Query<CalculationQuery> =
      getCalculationQuery(brameTorId, scheduledVisitId) { operation_, columns, brameTorId_, scheduledVisitId_ ->
    CalculationQuery(
      operation_,
      columns,
      brameTorId_,
      scheduledVisitId_
    )
  }

  /**
   * Only 'calculate' rows are returned. Column 3 is decoded only when non-null, so a row without a
   * visit maps to a null scheduledVisitId.
   */
  public fun <T : Any> getCalculationQuery(
    brameTorId: Collection<Int>,
    scheduledVisitId: Collection<Int?>,
    mapper: (
      operation: String,
      columns: String,
      brameTorId: Int,
      scheduledVisitId: Int?,
    ) -> T,
  ): Query<T> = CalculationOperationsQuery(brameTorId, scheduledVisitId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      DerivedTraitOperationAdapter.brameTorIdAdapter.decode(cursor.getLong(2)!!),
      cursor.getLong(3)?.let { DerivedTraitOperationAdapter.scheduledVisitIdAdapter.decode(it) }
    )
  }

  /**
   * Only this insert fills columns and scheduledVisitId. Its fixed 'calculate' type makes its rows
   * visible to getCalculationQuery alone.
   */
  public fun insertCalculation(
    brameTorId: Int,
    scheduledVisitId: Int?,
    operation: String,
    columns: String,
  ): kotlin.Unit {
    driver.execute(
      -2_111_987_354,
        "INSERT INTO DerivedTraitOperation (brameTorId, scheduledVisitId, operation, columns, type) VALUES (?, ?, ?, ?, 'calculate')", 4
    ) {
      bindLong(0, DerivedTraitOperationAdapter.brameTorIdAdapter.encode(brameTorId))
      // A null visit id binds SQL NULL. Because IN compares with =, such a row is never matched by
      // getCalculationQuery, even when the list passed in holds a null.
      bindLong(1, scheduledVisitId?.let { DerivedTraitOperationAdapter.scheduledVisitIdAdapter.encode(it) })
      bindString(2, operation)
      bindString(3, columns)
    }
    notifyQueries(-2_111_987_354) { emit ->
      emit("DerivedTraitOperation")
    }
  }

  /**
   * 'create' rows are not selected by either query here. scheduledVisitId and columns are left to
   * the table defaults.
   */
  public fun insertCreate(brameTorId: Int, operation: String): kotlin.Unit {
    driver.execute(
      -1_288_024_521,
        "INSERT INTO DerivedTraitOperation (brameTorId, operation, type) VALUES (?, ?, 'create')", 2
    ) {
      bindLong(0, DerivedTraitOperationAdapter.brameTorIdAdapter.encode(brameTorId))
      bindString(1, operation)
    }
    notifyQueries(-1_288_024_521) { emit ->
      emit("DerivedTraitOperation")
    }
  }

  /**
   * 'delete' rows are the ones getAggregationRecipeForMeasurementMetas returns, together with
   * 'update'.
   */
  public fun insertDelete(brameTorId: Int, operation: String): kotlin.Unit {
    driver.execute(
      977_514_448,
        "INSERT INTO DerivedTraitOperation (brameTorId, operation, type) VALUES (?, ?, 'delete')", 2
    ) {
      bindLong(0, DerivedTraitOperationAdapter.brameTorIdAdapter.encode(brameTorId))
      bindString(1, operation)
    }
    notifyQueries(977_514_448) { emit ->
      emit("DerivedTraitOperation")
    }
  }

  /**
   * 'drop' rows are not selected by either query here.
   */
  public fun insertDrop(brameTorId: Int, operation: String): kotlin.Unit {
    driver.execute(
      -1_012_414_614,
        "INSERT INTO DerivedTraitOperation (brameTorId, operation, type) VALUES (?, ?, 'drop')", 2
    ) {
      bindLong(0, DerivedTraitOperationAdapter.brameTorIdAdapter.encode(brameTorId))
      bindString(1, operation)
    }
    notifyQueries(-1_012_414_614) { emit ->
      emit("DerivedTraitOperation")
    }
  }

  /**
   * 'update' rows feed getAggregationRecipeForMeasurementMetas.
   */
  public fun insertUpdate(brameTorId: Int, operation: String): kotlin.Unit {
    driver.execute(
      1_229_094_258,
        "INSERT INTO DerivedTraitOperation (brameTorId, operation, type) VALUES (?, ?, 'update')", 2
    ) {
      bindLong(0, DerivedTraitOperationAdapter.brameTorIdAdapter.encode(brameTorId))
      bindString(1, operation)
    }
    notifyQueries(1_229_094_258) { emit ->
      emit("DerivedTraitOperation")
    }
  }

  /**
   * Keeps the id collection and rebuilds the SQL on each execute, so the placeholder count always
   * matches the collection's current size.
   */
  private inner class AggregationRecipeQuery<out T : Any>(
    public val brameTorId: Collection<Int>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments yields one placeholder per id, for example "(?, ?, ?)" for three ids,
      // bound at indexes 0 to 2.
      val brameTorIdIndexes = createArguments(count = brameTorId.size)
      return driver.executeQuery(null, "SELECT DISTINCT operation, brameTorId, type FROM DerivedTraitOperation WHERE type IN ('delete', 'update') AND brameTorId IN $brameTorIdIndexes", mapper, brameTorId.size) {
        brameTorId.forEachIndexed { index, brameTorId_ ->
            bindLong(index, DerivedTraitOperationAdapter.brameTorIdAdapter.encode(brameTorId_))
        }
      }
    }

    /**
     * Uses the table name that every write in this class emits, so any insert or deleteAll
     * invalidates this query.
     */
    override fun addListener(listener: Query.Listener): kotlin.Unit {
      driver.addListener("DerivedTraitOperation", listener = listener)
    }

    override fun removeListener(listener: Query.Listener): kotlin.Unit {
      driver.removeListener("DerivedTraitOperation", listener = listener)
    }

    override fun toString(): String = "DerivedTraitOperation.sq:getAggregationRecipeForMeasurementMetas"
  }

  private inner class CalculationOperationsQuery<out T : Any>(
    public val brameTorId: Collection<Int>,
    public val scheduledVisitId: Collection<Int?>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val brameTorIdIndexes = createArguments(count = brameTorId.size)
      val scheduledVisitIdIndexes = createArguments(count = scheduledVisitId.size)
      // The argument count is the sum of both lists. With 2 ids and 3 visit ids there are 5
      // placeholders: indexes 0–1 hold brameTorId and 2–4 hold scheduledVisitId.
      return driver.executeQuery(null, "SELECT operation, columns, brameTorId, scheduledVisitId FROM DerivedTraitOperation WHERE type = 'calculate' AND brameTorId IN $brameTorIdIndexes AND scheduledVisitId IN $scheduledVisitIdIndexes", mapper, brameTorId.size + scheduledVisitId.size) {
        // scheduledVisitId placeholders follow right after the brameTorId ones
        var _argIndex = 0
        // The shared counter keeps counting across both loops, so the visit ids continue from
        // where the brameTorId values stop.
        brameTorId.forEach { brameTorId_ ->
            bindLong(_argIndex++, DerivedTraitOperationAdapter.brameTorIdAdapter.encode(brameTorId_))
        }
        scheduledVisitId.forEach { scheduledVisitId_ ->
            bindLong(_argIndex++, scheduledVisitId_?.let{ DerivedTraitOperationAdapter.scheduledVisitIdAdapter.encode(it) })
        }
      }
    }

    override fun addListener(listener: Query.Listener): kotlin.Unit {
      driver.addListener("DerivedTraitOperation", listener = listener)
    }

    override fun removeListener(listener: Query.Listener): kotlin.Unit {
      driver.removeListener("DerivedTraitOperation", listener = listener)
    }

    override fun toString(): String = "DerivedTraitOperation.sq:getCalculationQueryForMeasurementMetas"
  }
}
