/*
 * Stores and reads rows of the derivedTraitOperation table, each pairing an operation text with a
 * type tag (create, drop, update, delete or calculate) and a brameTorId. Each read returns a
 * SQLDelight Query that maps cursor columns by position, either through a caller's mapper or
 * through a default overload that builds a row class. Writes are suspending statements that await
 * the driver and then emit the table name, so any Query listening on that table is told to re-run.
 * Reads that filter by a collection of ids are inner query classes that build their IN placeholder
 * list each time they execute.
 */
package com.elberix.quicktrialscore

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends SuspendingTransacterImpl, so callers can wrap several of these writes in one transaction
 * through the same driver that every statement here uses.
 */
class DerivedTraitOperationQueries(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver) {
  /**
   * SELECT * is read by position, so the mapper assumes the table's column order is id, operation,
   * type, brameTorId. The !! calls throw if any of those columns comes back null.
   */
  public fun <T : Any> getAllDropTableOperations(mapper: (
    id: Long,
    operation: String,
    type: String,
    brameTorId: String,
  ) -> T): Query<T> = Query(-1549701801, arrayOf("derivedTraitOperation"), driver,
      "DerivedTraitOperation.sq", "getAllDropTableOperations",
      "SELECT * FROM derivedTraitOperation WHERE type = \"drop\"") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  /**
   * Wraps each row into DerivedTraitOperation in the same column order as the generic mapper, and
   * returns drop rows for every brameTorId.
   */
  public fun getAllDropTableOperations(): Query<DerivedTraitOperation> =
      getAllDropTableOperations { id, operation, type, brameTorId ->
    DerivedTraitOperation(
      id,
      operation,
      type,
      brameTorId
    )
  }

  /**
   * Same positional mapping as getAllDropTableOperations, but the rows are limited to ids in the
   * collection, and the SQL is built by GetAllDropTableOperationsForMeasurementMetasQuery each
   * time it executes.
   */
  public fun <T : Any> getAllDropTableOperationsForMeasurementMetas(brameTorId: Collection<String>,
      mapper: (
    id: Long,
    operation: String,
    type: String,
    brameTorId: String,
  ) -> T): Query<T> = GetAllDropTableOperationsForMeasurementMetasQuery(brameTorId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  /**
   * The lambda parameter is named brameTorId_ so it does not shadow the collection argument of the
   * same name.
   */
  public fun getAllDropTableOperationsForMeasurementMetas(brameTorId: Collection<String>): Query<DerivedTraitOperation> = getAllDropTableOperationsForMeasurementMetas(brameTorId) { id, operation, type, brameTorId_ ->
    DerivedTraitOperation(
      id,
      operation,
      type,
      brameTorId_
    )
  }

  /**
   * Returns rows typed delete, update or calculate for one id. The filter is a single bound value,
   * so the SQL is fixed and the query keeps a numeric identifier.
   */
  public fun <T : Any> getCalculationRecipeForBrameTor(brameTorId: String,
      mapper: (
    id: Long,
    operation: String,
    type: String,
    brameTorId: String,
  ) -> T): Query<T> = GetCalculationRecipeForBrameTorQuery(brameTorId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  public fun getCalculationRecipeForBrameTor(brameTorId: String): Query<DerivedTraitOperation>
      = getCalculationRecipeForBrameTor(brameTorId) { id, operation, type, brameTorId_ ->
    DerivedTraitOperation(
      id,
      operation,
      type,
      brameTorId_
    )
  }

  /**
   * Column order here is operation, brameTorId, type, matching the SELECT list rather than
   * the table order.
   */
  public fun <T : Any> getAggregationRecipeForMeasurementMetas(brameTorId: Collection<String>,
      mapper: (
    operation: String,
    brameTorId: String,
    type: String,
  ) -> T): Query<T> = GetAggregationRecipeForMeasurementMetasQuery(brameTorId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  /**
   * The default row type here is GetAggregationRecipeForMeasurementMetas rather than
   * DerivedTraitOperation, because the SELECT drops id and reorders the columns.
   */
  public fun getAggregationRecipeForMeasurementMetas(brameTorId: Collection<String>): Query<GetAggregationRecipeForMeasurementMetas>
      = getAggregationRecipeForMeasurementMetas(brameTorId) { operation, brameTorId_, type ->
    GetAggregationRecipeForMeasurementMetas(
      operation,
      brameTorId_,
      type
    )
  }

  /**
   * Only "calculate" rows are returned, and only their operation and brameTorId columns.
   */
  public fun <T : Any> getCalculationQueryForMeasurementMetas(brameTorId: Collection<String>,
      mapper: (operation: String, brameTorId: String) -> T): Query<T> = GetCalculationQueryForMeasurementMetasQuery(brameTorId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun getCalculationQueryForMeasurementMetas(brameTorId: Collection<String>): Query<GetCalculationQueryForMeasurementMetas>
      = getCalculationQueryForMeasurementMetas(brameTorId) { operation, brameTorId_ ->
    GetCalculationQueryForMeasurementMetas(
      operation,
      brameTorId_
    )
  }

  /**
   * id is left out of the column list, and the type is written as a literal in the SQL. The two
   * binds follow placeholder order, so index 0 is brameTorId and index 1 is operation.
   */
  public suspend fun insertCreateTableOperation(brameTorId: String, operation: String): Unit {
    driver.execute(-1288024521,
        """INSERT INTO derivedTraitOperation (brameTorId, operation, type) VALUES (?, ?, "create")""",
        2) {
      bindString(0, brameTorId)
      bindString(1, operation)
    }.await()
    // Runs only after await, so listeners re-query after the row has been written. The emitted
    // name must match the name the inner query classes register under.
    notifyQueries(-1288024521) { emit ->
      emit("derivedTraitOperation")
    }
  }

  /**
   * The drop rows written here are the only rows returned by the two getAllDropTableOperations
   * reads.
   */
  public suspend fun insertDropTableOperation(brameTorId: String, operation: String): Unit {
    driver.execute(-1012414614,
        """INSERT INTO derivedTraitOperation (brameTorId, operation, type) VALUES (?, ?, "drop")""",
        2) {
      bindString(0, brameTorId)
      bindString(1, operation)
    }.await()
    notifyQueries(-1012414614) { emit ->
      emit("derivedTraitOperation")
    }
  }

  /**
   * Update rows are read by getCalculationRecipeForBrameTor and by the aggregation recipe query.
   */
  public suspend fun insertUpdateDataOperation(brameTorId: String, operation: String): Unit {
    driver.execute(1229094258,
        """INSERT INTO derivedTraitOperation (brameTorId, operation, type) VALUES (?, ?, "update")""",
        2) {
      bindString(0, brameTorId)
      bindString(1, operation)
    }.await()
    notifyQueries(1229094258) { emit ->
      emit("derivedTraitOperation")
    }
  }

  /**
   * Delete rows are read by the same two queries as update rows.
   */
  public suspend fun insertDeleteDataOperation(brameTorId: String, operation: String): Unit {
    driver.execute(977514448,
        """INSERT INTO derivedTraitOperation (brameTorId, operation, type) VALUES (?, ?, "delete")""",
        2) {
      bindString(0, brameTorId)
      bindString(1, operation)
    }.await()
    notifyQueries(977514448) { emit ->
      emit("derivedTraitOperation")
    }
  }

  /**
   * Calculate rows are read by getCalculationRecipeForBrameTor and
   * getCalculationQueryForMeasurementMetas. Rows from insertCreateTableOperation, by contrast, are
   * selected by none of the reads in this class.
   */
  public suspend fun insertCalculateResultOperation(brameTorId: String, operation: String): Unit {
    driver.execute(-2111987354,
        """INSERT INTO derivedTraitOperation (brameTorId, operation, type) VALUES (?, ?, "calculate")""",
        2) {
      bindString(0, brameTorId)
      bindString(1, operation)
    }.await()
    notifyQueries(-2111987354) { emit ->
      emit("derivedTraitOperation")
    }
  }

  /**
   * Deletes rows of every type for every id. No arguments are bound, so the parameter count is 0.
   */
  public suspend fun removeAll(): Unit {
    driver.execute(-200402220, """DELETE FROM derivedTraitOperation""", 0).await()
    notifyQueries(-200402220) { emit ->
      emit("derivedTraitOperation")
    }
  }

  /**
   * The placeholder count follows the collection size. The statement is passed a null identifier
   * because its SQL text changes with that size, but the notification below still uses a fixed
   * identifier.
   */
  public suspend fun removeOperationsForMeasurementMetas(brameTorId: Collection<String>): Unit {
    val brameTorIdIndexes = createArguments(count = brameTorId.size)
    driver.execute(null,
        """DELETE FROM derivedTraitOperation WHERE brameTorId IN $brameTorIdIndexes""",
        brameTorId.size) {
      // For the ids ["a", "b"], the SQL ends in an IN list with two placeholders; "a" is bound at
      // index 0 and "b" at index 1.
      brameTorId.forEachIndexed { index, brameTorId_ ->
          bindString(index + 0, brameTorId_)
      }
    }.await()
    notifyQueries(-1737303166) { emit ->
      emit("derivedTraitOperation")
    }
  }

  /**
   * The inner class reaches the outer driver. It keeps the id collection so that every
   * re-execution, including one triggered by a table notification, binds the same ids again.
   */
  private inner class GetAggregationRecipeForMeasurementMetasQuery<out T : Any>(
    public val brameTorId: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers under the table name that every write in this class emits, so any insert or delete
     * re-runs this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("derivedTraitOperation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("derivedTraitOperation", listener = listener)
    }

    /**
     * The placeholder list is rebuilt on each execution from the current size of brameTorId.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val brameTorIdIndexes = createArguments(count = brameTorId.size)
      // Returns the distinct (operation, brameTorId, type) triples. A recipe stored more
      // than once for the same id and type comes back once.
      return driver.executeQuery(null,
          """SELECT DISTINCT operation, brameTorId, type FROM derivedTraitOperation WHERE type IN ("delete", "update") AND brameTorId IN $brameTorIdIndexes""",
          mapper, brameTorId.size) {
        brameTorId.forEachIndexed { index, brameTorId_ ->
            bindString(index + 0, brameTorId_)
        }
      }
    }

    override fun toString(): String = "DerivedTraitOperation.sq:getAggregationRecipeForMeasurementMetas"
  }

  /**
   * The SQL is the same as in getAllDropTableOperations, with an added IN filter on brameTorId;
   * columns are still read positionally in table order.
   */
  private inner class GetAllDropTableOperationsForMeasurementMetasQuery<out T : Any>(
    public val brameTorId: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("derivedTraitOperation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("derivedTraitOperation", listener = listener)
    }

    /**
     * A null identifier is used because the SQL text depends on how many ids are given.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val brameTorIdIndexes = createArguments(count = brameTorId.size)
      return driver.executeQuery(null,
          """SELECT * FROM derivedTraitOperation WHERE type = "drop" AND brameTorId IN $brameTorIdIndexes""",
          mapper, brameTorId.size) {
        brameTorId.forEachIndexed { index, brameTorId_ ->
            bindString(index + 0, brameTorId_)
        }
      }
    }

    override fun toString(): String = "DerivedTraitOperation.sq:getAllDropTableOperationsForMeasurementMetas"
  }

  /**
   * Selects only operation and brameTorId, so the mapper reads index 0 as operation and index 1 as
   * the id.
   */
  private inner class GetCalculationQueryForMeasurementMetasQuery<out T : Any>(
    public val brameTorId: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("derivedTraitOperation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("derivedTraitOperation", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // Unlike the aggregation query, this SELECT has no DISTINCT, so duplicate calculate rows for
      // the same id all come back.
      val brameTorIdIndexes = createArguments(count = brameTorId.size)
      return driver.executeQuery(null,
          """SELECT operation, brameTorId FROM derivedTraitOperation WHERE type = "calculate" AND brameTorId IN $brameTorIdIndexes""",
          mapper, brameTorId.size) {
        brameTorId.forEachIndexed { index, brameTorId_ ->
            bindString(index + 0, brameTorId_)
        }
      }
    }

    override fun toString(): String = "DerivedTraitOperation.sq:getCalculationQueryForMeasurementMetas"
  }

  /**
   * This is the only inner query that binds a single id, so its SQL needs no placeholder
   * expansion.
   */
  private inner class GetCalculationRecipeForBrameTorQuery<out T : Any>(
    public val brameTorId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("derivedTraitOperation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("derivedTraitOperation", listener = listener)
    }

    /**
     * The placeholder count is fixed at 1, so the statement can carry a constant identifier.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(2035275202,
        """SELECT * FROM derivedTraitOperation WHERE type IN ("delete", "update", "calculate") AND brameTorId = ?""",
        mapper, 1) {
      bindString(0, brameTorId)
    }

    override fun toString(): String = "DerivedTraitOperation.sq:getCalculationRecipeForBrameTor"
  }
}
