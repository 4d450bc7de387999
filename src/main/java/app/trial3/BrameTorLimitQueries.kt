/*
 * Wraps the SQL for the BrameTorLimit table behind a SqlDriver. Write methods run a statement and
 * then notify listeners keyed by the table name. Read methods return Query objects that rebuild
 * and rerun their SQL each time they execute. Int values pass through adapters to Long before
 * binding and back after reading, while dimensionId strings are bound and read as they are.
 * Listeners added by either query class attach to the "BrameTorLimit" key, which every write
 * method here emits.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.sync.DimensionOrder

/**
 * Adapters from three tables are kept because the subqueries and the insert-select bind
 * Dataset.trialId and BrameTor.dimensionMetaId values with their own tables' adapters, not this
 * table's.
 */
public class BrameTorLimitQueries(
  driver: SqlDriver,
  private val BrameTorLimitAdapter: BrameTorLimit.BrameTorLimitAdapters,
  private val DatasetAdapter: Dataset2.DatasetAdapters,
  private val BrameTorAdapter: BrameTor2.BrameTorAdapters,
) : TransacterImpl(driver) {
  /**
   * Despite the name, this removes limits whose measurement meta belongs to a dataset of a trial
   * outside the given ids, and limits for the listed trials stay. A limit whose BrameTor or
   * Dataset row is missing never satisfies EXISTS, so it is kept.
   */
  public fun deleteByTrialIds(trialId: Collection<Int>): Unit {
    // createArguments expands the collection size into a placeholder list, so three ids give
    // "(?,?,?)" bound at indexes 0, 1 and 2.
    val trialIdsPlaceholders = createArguments(trialId.size)
    // The identifier is null because the SQL text changes with the collection size, so one cached
    // statement could not serve every call.
    driver.execute(
        identifier = null,
        sql = """
        |DELETE FROM BrameTorLimit
        |WHERE EXISTS (
        |    SELECT 1 FROM BrameTor
        |    INNER JOIN Dataset ON BrameTor.datasetId = Dataset.id
        |    WHERE BrameTor.id = BrameTorLimit.brameTorId
        |    AND Dataset.trialId NOT IN $trialIdsPlaceholders
        |)
        """.trimMargin(),
        parameters = trialId.size
    ) {      trialId.forEachIndexed { index, trialId_ ->
          this.bindLong(index, DatasetAdapter.trialIdAdapter.encode(trialId_))
        }
}
    // The query classes register listeners on the table name, so every write emits
    // "BrameTorLimit" to refresh them.
    notifyQueries(1162826017) { emit -> 
      emit("BrameTorLimit")
    }
  }

  /**
   * Deletes the limits of the measurement metas of the given trials' datasets.
   */
  public fun deleteInTrials(trialId: Collection<Int>) {
    // This is the same statement as deleteByTrialIds with IN in place of NOT IN, so together the
    // two split limits by trial membership.
    val trialIdsPlaceholders = createArguments(trialId.size)
    driver.execute(null, """
        |DELETE FROM BrameTorLimit
        |WHERE EXISTS (
        |    SELECT 1 FROM BrameTor
        |    INNER JOIN Dataset ON BrameTor.datasetId = Dataset.id
        |    WHERE BrameTor.id = BrameTorLimit.brameTorId
        |    AND Dataset.trialId IN $trialIdsPlaceholders
        |)
        """.trimMargin(), trialId.size) {
      // Bind indexes follow iteration order, which matches the order of the placeholders.
      trialId.forEachIndexed { index, trialId_ ->
        bindLong(index, DatasetAdapter.trialIdAdapter.encode(trialId_))
      }
    }
    notifyQueries(1162826018) { emit -> emit("BrameTorLimit") }
  }

  /**
   * The lambda passes columns positionally, so its parameter order must match the BrameTorLimit
   * constructor's.
   */
  public fun getByBrameTorIds(brameTorId: Collection<Int>):
      Query<BrameTorLimit> = getByBrameTorIdsMapped(brameTorId) {
      order, brameTorId, dimensionId ->
    BrameTorLimit(
        order,
        brameTorId,
        dimensionId
    )
  }

  /**
   * Columns are read by position from SELECT *, so the table's column order must stay order,
   * brameTorId, dimensionId.
   */
  public fun <T : Any> getByBrameTorIdsMapped(brameTorId: Collection<Int>,
      mapper: (
    order: Int,
    brameTorId: Int,
    dimensionId: String,
  ) -> T): Query<T> = ByBrameTorIdQuery(brameTorId) { cursor ->
    mapper(
      BrameTorLimitAdapter.orderAdapter.decode(cursor.getLong(0)!!),
      BrameTorLimitAdapter.brameTorIdAdapter.decode(cursor.getLong(1)!!),
      cursor.getString(2)!!
    )
  }

  /**
   * Rows map positionally to DimensionOrder as dimensionId, then brameTorId.
   */
  public fun getByDimensionIds(dimensionId: Collection<String>):
      Query<DimensionOrder> = getByDimensionIdsMapped(dimensionId) { dimensionId_, brameTorId ->
    DimensionOrder(
        dimensionId_,
        brameTorId
    )
  }

  /**
   * Columns come from an explicit select list, so indexes 0 and 1 stay fixed whatever the table's
   * column order.
   */
  public fun <T : Any> getByDimensionIdsMapped(dimensionId: Collection<String>,
      mapper: (dimensionId: String, brameTorId: Int) -> T): Query<T> =
      ForSyncQuery(dimensionId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      BrameTorLimitAdapter.brameTorIdAdapter.decode(cursor.getLong(1)!!)
    )
  }

  /**
   * Adds one limit row. order is quoted with backticks because ORDER is an SQL keyword.
   */
  public fun insertBrameTorLimit(
    order: Int,
    brameTorId: Int,
    dimensionId: String,
  ): Unit {
    driver.execute(
        identifier = 800060988,
        sql = """
        |INSERT INTO BrameTorLimit (
        |    `order`,
        |    brameTorId,
        |    dimensionId
        |) VALUES (?, ?, ?)
        """.trimMargin(),
        parameters = 3
    ) {      bindLong(0, BrameTorLimitAdapter.orderAdapter.encode(order))
      bindLong(1, BrameTorLimitAdapter.brameTorIdAdapter.encode(brameTorId))
      bindString(2, dimensionId)
}
    notifyQueries(800060988) { emit -> 
      emit("BrameTorLimit")
    }
  }

  /**
   * Inserts one limit with order 100 for each BrameTor in the trial's datasets whose
   * dimensionMetaId matches and whose shouldAllowCreatingDimension is 1. It inserts nothing when
   * none qualify.
   */
  public fun insertSelectForTrial(
    dimensionId: String,
    trialId: Int,
    dimensionMetaId: Int?,
  ): Unit {
    // "= NULL" is never true in SQL, so a null dimensionMetaId switches the operator to IS,
    // letting rows whose meta is null match.
    driver.execute(
        identifier = null,
        sql = """
        |INSERT INTO BrameTorLimit (
        |    `order`,
        |    brameTorId,
        |    dimensionId
        |) SELECT 100, BrameTor.id, ?
        |FROM BrameTor
        |JOIN Dataset ON Dataset.id = BrameTor.datasetId
        |WHERE Dataset.trialId = ?
        |    AND BrameTor.dimensionMetaId ${ if (dimensionMetaId == null) "IS" else "=" } ?
        |    AND BrameTor.shouldAllowCreatingDimension = 1
        """.trimMargin(),
        parameters = 3
    ) {      var _argIndex = 0
      // The counter follows the order of the ? markers in the SQL: dimensionId in the select list,
      // then trialId, then dimensionMetaId.
      bindString(_argIndex++, dimensionId)
      bindLong(_argIndex++, DatasetAdapter.trialIdAdapter.encode(trialId))
      // A null meta is bound as SQL NULL, which pairs with the IS operator chosen above.
      bindLong(_argIndex++, dimensionMetaId?.let { BrameTorAdapter.dimensionMetaIdAdapter.encode(it) })
}
    notifyQueries(-988249355) { emit -> 
      emit("BrameTorLimit")
    }
  }

  /**
   * Clears every row and notifies listeners even if the table was already empty.
   */
  public fun deleteAll(): Unit {
    driver.execute(
        identifier = 1869189523,
        sql = """DELETE FROM BrameTorLimit""",
        parameters = 0
    )
    notifyQueries(1869189523) { emit -> 
      emit("BrameTorLimit")
    }
  }

  /**
   * Holds the id collection so that each execute rebuilds the placeholder list for its current
   * size.
   */
  private inner class ByBrameTorIdQuery<out T : Any>(
    public val brameTorIds: Collection<Int>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val brameTorIdsPlaceholders = createArguments(brameTorIds.size)
      return driver.executeQuery(
        identifier = null,
        sql = """SELECT * FROM BrameTorLimit WHERE brameTorId IN $brameTorIdsPlaceholders""",
        mapper = mapper,
        parameters = brameTorIds.size
      ) {        brameTorIds.forEachIndexed { index, brameTorId ->
          bindLong(index, BrameTorLimitAdapter.brameTorIdAdapter.encode(brameTorId))
        }
      }
    }

    /**
     * Registering on the table name means that a notification from any write method here marks
     * this query for rerunning.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("BrameTorLimit", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("BrameTorLimit", listener = listener)
    }

    override fun toString(): String = "BrameTorLimit.sq:getByBrameTorId"
  }

  /**
   * Works like ByBrameTorIdQuery but filters on dimensionId and binds strings without an adapter.
   */
  private inner class ForSyncQuery<out T : Any>(
    public val dimensionIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val dimensionIdsPlaceholders = createArguments(dimensionIds.size)
      return driver.executeQuery(
        identifier = null,
        sql = """SELECT dimensionId, brameTorId FROM BrameTorLimit WHERE dimensionId IN $dimensionIdsPlaceholders""",
        mapper = mapper,
        parameters = dimensionIds.size
      ) {        dimensionIds.forEachIndexed { index, dimensionId ->
          bindString(index, dimensionId)
        }
      }
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("BrameTorLimit", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("BrameTorLimit", listener = listener)
    }

    /**
     * The label is used only as this query's text form.
     */
    override fun toString(): String = "BrameTorLimit.sq:getForSync"
  }
}
