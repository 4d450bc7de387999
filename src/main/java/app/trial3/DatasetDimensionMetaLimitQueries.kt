/*
 * Runs the SQL for the DatasetDimensionMetaLimit table through a SqlDriver. It covers bulk deletes
 * filtered by trial, single and derived inserts, and reads by meta id, dimension id or both. Ids
 * and trial ids pass through the injected column adapters on their way into bound parameters and
 * out of cursors. Every write ends with notifyQueries for the table name, and every query built
 * here listens under that same name, so live queries re-run after a write. Collection parameters
 * expand into one positional placeholder per element, so their SQL text is built on each call.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.sync.ids.GetMaxId
import app.sync.ids.GetForSync

/**
 * Extends TransacterImpl to use its driver, createArguments and notifyQueries. The three adapters
 * convert Int columns to and from the Long values that the driver binds and reads.
 */
class DatasetDimensionMetaLimitQueries(
  driver: SqlDriver,
  private val DatasetDimensionMetaLimitAdapter: DatasetDimensionMetaLimit2.DatasetDimensionMetaLimitAdapters,
  private val DatasetAdapter: Dataset2.DatasetAdapters,
  private val DatasetDimensionMetaAdapter: DatasetDimensionMeta2.DatasetDimensionMetaAdapter,
) : TransacterImpl(driver) {
  /**
   * Removes every row with no filter. The fixed identifier lets the driver reuse one prepared
   * statement across calls.
   */
  public fun deleteAll() {
    driver.execute(-81684997, """DELETE FROM DatasetDimensionMetaLimit""", 0)
    notifyQueries(-81684997) { emit -> emit("DatasetDimensionMetaLimit") }
  }

  /**
   * Deletes the limits whose dataset belongs to none of the given trials.
   */
  public fun deleteByTrialId(trialId: Collection<Int>) {
    // createArguments yields a parenthesised list with one placeholder per element, so the
    // statement text changes with the collection size. That is why the identifier passed to
    // execute is null: no single cached statement could fit every length.
    val trialIdPlaceholders = createArguments(trialId.size)
    driver.execute(null, """
        |DELETE FROM DatasetDimensionMetaLimit
        |WHERE EXISTS (
        |    SELECT 1 FROM DatasetDimensionMeta
        |    INNER JOIN Dataset ON DatasetDimensionMeta.datasetId = Dataset.id
        |    WHERE DatasetDimensionMeta.id = DatasetDimensionMetaLimit.datasetDimensionMetaId
        |    AND Dataset.trialId NOT IN $trialIdPlaceholders
        |)
        """.trimMargin(), trialId.size) {
    // Parameter indexes are zero-based and follow the placeholder order. Each trial id is encoded
    // with the Dataset trialId adapter before binding.
    trialId.forEachIndexed { parameterIndex, _trialId ->
      val trialIdEncoded = DatasetAdapter.trialIdAdapter.encode(_trialId)
      bindLong(parameterIndex, trialIdEncoded)
    }
    }
    // Emitting the table name wakes every listener that the query classes below register on
    // DatasetDimensionMetaLimit.
    notifyQueries(-1584228471) { emit -> emit("DatasetDimensionMetaLimit") }
  }

  /**
   * Deletes the limits whose dataset belongs to one of the given trials.
   */
  public fun deleteInTrials(trialId: Collection<Int>) {
    val trialIdPlaceholders = createArguments(trialId.size)
    driver.execute(null, """
        |DELETE FROM DatasetDimensionMetaLimit
        |WHERE EXISTS (
        |    SELECT 1 FROM DatasetDimensionMeta
        |    INNER JOIN Dataset ON DatasetDimensionMeta.datasetId = Dataset.id
        |    WHERE DatasetDimensionMeta.id = DatasetDimensionMetaLimit.datasetDimensionMetaId
        |    AND Dataset.trialId IN $trialIdPlaceholders
        |)
        """.trimMargin(), trialId.size) {
      // Binds each trial id as a plain Long, one per placeholder, in collection order.
      trialId.forEachIndexed { index, trialId_ -> bindLong(index, trialId_.toLong()) }
    }
    notifyQueries(-81684998) { emit -> emit("DatasetDimensionMetaLimit") }
  }

  /**
   * Maps each row straight into DatasetDimensionMetaLimit2, keeping the column order.
   */
  public fun selectForDatasetDimensionMetas(datasetDimensionMetaId: Collection<Int>): Query<DatasetDimensionMetaLimit2> =
      selectForDatasetDimensionMetasMapped(datasetDimensionMetaId) { id, nameOverride, isOptional,
      datasetDimensionMetaId_, dimensionId ->
    DatasetDimensionMetaLimit2(
      id,
      nameOverride,
      isOptional,
      datasetDimensionMetaId_,
      dimensionId
    )
  }

  /**
   * Reads columns by position, which relies on SELECT * returning id, nameOverride, isOptional,
   * datasetDimensionMetaId and dimensionId in that order. Only nameOverride may be null; a null in
   * any other column makes the !! assertion throw.
   */
  public fun <T : Any> selectForDatasetDimensionMetasMapped(datasetDimensionMetaId: Collection<Int>,
      mapper: (
    id: Int,
    nameOverride: String?,
    isOptional: Boolean,
    datasetDimensionMetaId: Int,
    dimensionId: String,
  ) -> T): Query<T> = ForDatasetDimensionMetasQuery(datasetDimensionMetaId) { cursor ->
    mapper(
      DatasetDimensionMetaLimitAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1),
      cursor.getBoolean(2)!!,
      DatasetDimensionMetaLimitAdapter.datasetDimensionMetaIdAdapter.decode(cursor.getLong(3)!!),
      cursor.getString(4)!!
    )
  }

  /**
   * Returns only the dimension and meta id pair of each matching row, not the full limit.
   */
  public fun selectForSync(dimensionId: Collection<String>): Query<GetForSync> =
      selectForSyncMapped(dimensionId) { dimensionId_, datasetDimensionMetaId ->
    GetForSync(
      dimensionId_,
      datasetDimensionMetaId
    )
  }

  /**
   * Column 0 is the dimensionId string and column 1 the encoded meta id, matching the two-column
   * SELECT in ForSyncQuery.
   */
  public fun <T : Any> selectForSyncMapped(dimensionId: Collection<String>,
      mapper: (dimensionId: String, datasetDimensionMetaId: Int) -> T):
      Query<T> = ForSyncQuery(dimensionId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      DatasetDimensionMetaLimitAdapter.datasetDimensionMetaIdAdapter.decode(cursor.getLong(1)!!)
    )
  }

  public fun selectLimits(datasetDimensionMetaId: Collection<Int>, dimensionId: Collection<String>):
      Query<DatasetDimensionMetaLimit2> = selectLimitsMapped(datasetDimensionMetaId, dimensionId) { id, nameOverride, isOptional,
      datasetDimensionMetaId_, dimensionId_ ->
    DatasetDimensionMetaLimit2(
      id,
      nameOverride,
      isOptional,
      datasetDimensionMetaId_,
      dimensionId_
    )
  }

  public fun <T : Any> selectLimitsMapped(datasetDimensionMetaId: Collection<Int>,
      dimensionId: Collection<String>, mapper: (
    id: Int,
    nameOverride: String?,
    isOptional: Boolean,
    datasetDimensionMetaId: Int,
    dimensionId: String,
  ) -> T): Query<T> = LimitsQuery(datasetDimensionMetaId, dimensionId) { cursor ->
    mapper(
      DatasetDimensionMetaLimitAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1),
      cursor.getBoolean(2)!!,
      DatasetDimensionMetaLimitAdapter.datasetDimensionMetaIdAdapter.decode(cursor.getLong(3)!!),
      cursor.getString(4)!!
    )
  }

  public fun selectMaxId(): Query<GetMaxId> = selectMaxIdMapped { id -> GetMaxId(
      id
  ) }

  /**
   * MAX over an empty table still returns one row holding NULL. That is why the mapper takes Int?
   * and decoding is skipped when the cursor value is null.
   */
  public fun <T : Any> selectMaxIdMapped(mapper: (id: Int?) -> T):
      Query<T> = Query(1552791876, arrayOf("DatasetDimensionMetaLimit"),
      driver, "DatasetDimensionMetaLimit.sq", "getMaxId", """SELECT MAX(id) FROM DatasetDimensionMetaLimit""") { cursor ->
    mapper(
      cursor.getLong(0)?.let { DatasetDimensionMetaLimitAdapter.idAdapter.decode(it) }
    )
  }

  public fun insertLimit(
    id: Int?,
    nameOverride: String?,
    isOptional: Boolean,
    datasetDimensionMetaId: Int,
    dimensionId: String,
  ) {
    // Binds five parameters in the same order as the column list.
    driver.execute(-1224439084, """
        |INSERT INTO DatasetDimensionMetaLimit (
        |    id,
        |    nameOverride,
        |    isOptional,
        |    datasetDimensionMetaId,
        |    dimensionId
        |) VALUES (
        |    ?, ?, ?, ?, ?
        |)
        """.trimMargin(), 5) {
      // A null id skips the adapter and binds SQL NULL for that column.
      val idEncoded = id?.let { DatasetDimensionMetaLimitAdapter.idAdapter.encode(it) }
      bindLong(0, idEncoded)
      bindString(1, nameOverride)
      bindBoolean(2, isOptional)
      val datasetDimensionMetaIdEncoded = DatasetDimensionMetaLimitAdapter.datasetDimensionMetaIdAdapter.encode(datasetDimensionMetaId)
      bindLong(3, datasetDimensionMetaIdEncoded)
      bindString(4, dimensionId)
    }
    notifyQueries(-1224439084) { emit -> emit("DatasetDimensionMetaLimit") }
  }

  /**
   * Adds a non-optional limit for the dimension to every required or plotted dataset dimension meta
   * of the trial with the given dimension meta that already has limits, but none for this dimension.
   */
  public fun insertLimitsFromDimension(
    dimensionId: String,
    trialId: Int,
    dimensionMetaId: Int,
  ) {
    // Example: dimensionId "y", trial 7, dimension meta 3, and three matching required or plotted
    // metas. A already has a limit for "x", so it gains the row ("y", A.id, 0, ''). B has no
    // limits at all and is skipped. C already has a limit for "y" and is skipped. The empty
    // nameOverride is stored as '' rather than NULL.
    driver.execute(-1531384245, """
        |INSERT INTO DatasetDimensionMetaLimit (
        |    dimensionId,
        |    datasetDimensionMetaId,
        |    isOptional,
        |    nameOverride
        |) SELECT ?, DatasetDimensionMeta.id, 0, ''
        |FROM DatasetDimensionMeta
        |JOIN Dataset ON Dataset.id = DatasetDimensionMeta.datasetId
        |WHERE Dataset.trialId = ?
        |AND DatasetDimensionMeta.dimensionMetaId = ?
        |AND (DatasetDimensionMeta.isRequired = 1 OR DatasetDimensionMeta.shouldBeUsedForPlot = 1)
        |AND EXISTS (
        |    SELECT 1 FROM DatasetDimensionMetaLimit
        |    WHERE DatasetDimensionMetaLimit.datasetDimensionMetaId = DatasetDimensionMeta.id
        |    )
        |AND NOT EXISTS (
        |    SELECT 1 FROM DatasetDimensionMetaLimit
        |    WHERE DatasetDimensionMetaLimit.datasetDimensionMetaId = DatasetDimensionMeta.id
        |    AND DatasetDimensionMetaLimit.dimensionId = ?
        |    )
        """.trimMargin(), 4) {
      // dimensionId is bound twice, at index 0 for the selected value and at index 3 for the NOT
      // EXISTS check, because each placeholder is a separate positional parameter.
      bindString(0, dimensionId)
      val trialIdEncoded = DatasetAdapter.trialIdAdapter.encode(trialId)
      bindLong(1, trialIdEncoded)
      val dimensionMetaIdEncoded = DatasetDimensionMetaAdapter.dimensionMetaIdAdapter.encode(dimensionMetaId)
      bindLong(2, dimensionMetaIdEncoded)
      bindString(3, dimensionId)
    }
    // One notification covers however many rows the INSERT ... SELECT added, including none.
    notifyQueries(-1531384245) { emit -> emit("DatasetDimensionMetaLimit") }
  }

  /**
   * Backs getForDatasetDimensionMetas. Its SQL is rebuilt on every execute, because the IN list
   * length follows the stored collection.
   */
  private inner class ForDatasetDimensionMetasQuery<out T : Any>(
    private val datasetDimensionMetaId: Collection<Int>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on the table name ties this query to the notifyQueries calls made by the writes
     * above.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DatasetDimensionMetaLimit", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DatasetDimensionMetaLimit", listener = listener)
    }

    /**
     * The placeholder list is recomputed on each run from the captured collection, so
     * re-executions after a notification use the same ids.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val datasetDimensionMetaIdPlaceholders = createArguments(datasetDimensionMetaId.size)
      return driver.executeQuery(null,
          """SELECT * FROM DatasetDimensionMetaLimit WHERE datasetDimensionMetaId IN $datasetDimensionMetaIdPlaceholders""",
          mapper, datasetDimensionMetaId.size) {
        // Each meta id is encoded with the limit table's datasetDimensionMetaId adapter, the same
        // adapter used to decode column 3.
        datasetDimensionMetaId.forEachIndexed { index, datasetDimensionMetaId_ ->
          bindLong(index, DatasetDimensionMetaLimitAdapter.datasetDimensionMetaIdAdapter.encode(datasetDimensionMetaId_))
        }
      }
    }

    override fun toString(): String = "DatasetDimensionMetaLimit.sq:getForDatasetDimensionMetas"
  }

  /**
   * Backs getForSync, filtering only on dimension ids and selecting two columns.
   */
  private inner class ForSyncQuery<out T : Any>(
    private val dimensionId: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DatasetDimensionMetaLimit", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DatasetDimensionMetaLimit", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // The argument count passed to executeQuery must equal the number of placeholders, which is
      // the collection size.
      val dimensionIdPlaceholders = createArguments(dimensionId.size)
      return driver.executeQuery(null,
          """SELECT dimensionId, datasetDimensionMetaId FROM DatasetDimensionMetaLimit WHERE dimensionId IN $dimensionIdPlaceholders""",
          mapper, dimensionId.size) {
        dimensionId.forEachIndexed { index, dimensionId_ ->
          bindString(index, dimensionId_)
        }
      }
    }

    override fun toString(): String = "DatasetDimensionMetaLimit.sq:getForSync"
  }

  /**
   * Backs getLimits, which needs a row to match both lists at once.
   */
  private inner class LimitsQuery<out T : Any>(
    private val datasetDimensionMetaId: Collection<Int>,
    private val dimensionId: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DatasetDimensionMetaLimit", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DatasetDimensionMetaLimit", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val datasetDimensionMetaIdPlaceholders = createArguments(datasetDimensionMetaId.size)
      val dimensionIdPlaceholders = createArguments(dimensionId.size)
      // The total argument count is the sum of both collection sizes, because the two IN lists
      // share one positional parameter sequence.
      return driver.executeQuery(null, """
          |SELECT * FROM DatasetDimensionMetaLimit
          |WHERE datasetDimensionMetaId IN $datasetDimensionMetaIdPlaceholders AND dimensionId IN $dimensionIdPlaceholders
          """.trimMargin(), mapper, datasetDimensionMetaId.size + dimensionId.size) {
        datasetDimensionMetaId.forEachIndexed { index, datasetDimensionMetaId_ ->
          bindLong(index, DatasetDimensionMetaLimitAdapter.datasetDimensionMetaIdAdapter.encode(datasetDimensionMetaId_))
        }
        // String parameters follow the id parameters
        dimensionId.forEachIndexed { index, dimensionId_ ->
          bindString(index + datasetDimensionMetaId.size, dimensionId_)
        }
      }
    }

    /**
     * The returned label combines the .sq file name with the query name.
     */
    override fun toString(): String = "DatasetDimensionMetaLimit.sq:getLimits"
  }
}
