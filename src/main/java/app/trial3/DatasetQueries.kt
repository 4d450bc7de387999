/*
 * Runs SQL against the Dataset table and its linked dimension, BrameTor and limit tables through a
 * SqlDelight driver, and converts columns to and from Kotlin values with the adapters given to the
 * constructor. Every write method executes one statement and then calls notifyQueries with the
 * Dataset table, so any live Query listening on that table re-runs. Read methods return Query
 * objects that do no work until executed. Each one is either built with the library's Query
 * factory and a table list, or is a private inner class that binds its parameters in execute and
 * names the tables its SQL reads in addListener and removeListener. Row mappers read columns by
 * position, so the SQL column order must match the cursor indexes used here.
 */
package app.trial3

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.models.MeasurementType2
import app.models.SyncState

/**
 * Each adapter converts one table's stored values to and from Kotlin types: integer columns are
 * read as Long and decoded to Int, and state, timestamp, date and type columns are read as strings
 * and decoded. The inherited driver runs every statement, and TransacterImpl supplies
 * notifyQueries and createArguments.
 */
public class DatasetQueries(
  driver: SqlDriver,
  private val DatasetAdapter: Dataset2.DatasetAdapters,
  private val DatasetDimensionMetaAdapter: DatasetDimensionMeta2.DatasetDimensionMetaAdapter,
  private val DatasetDimensionMetaLimitAdapter:
    DatasetDimensionMetaLimit2.DatasetDimensionMetaLimitAdapters,
  private val DimensionAdapter: Dimension.Adapter,
  private val DimensionMetaAdapter: DimensionMeta.Adapter,
  private val BrameTorAdapter: BrameTor2.BrameTorAdapters,
  private val BrameTorLimitAdapter: BrameTorLimit.BrameTorLimitAdapters,
  private val TrialLimitAdapter: TrialLimit.TrialLimitAdapter,
) : TransacterImpl(driver) {
  /**
   * Removes every Dataset row whatever its trial.
   */
  public fun deleteAllDatasets() {
    // The fixed identifier lets the driver reuse the prepared statement across calls. The SQL
    // never changes, so caching it is sound.
    driver.execute(identifier = -927504181, sql = """DELETE FROM Dataset""", parameters = 0)
    // Listeners registered on "Dataset", which include every query in this class, are told the
    // table changed and re-query.
    notifyQueries(-927504181) { emit ->
      emit("Dataset")
    }
  }

  /**
   * Keeps only datasets whose trialId is in the given collection. For example, with rows in trials
   * 1, 2 and 3 and trialId = [2], the rows of trials 1 and 3 are deleted.
   */
  public fun deleteDatasetsNotIn(trialId: Collection<Int>) {
    val q = createArguments(trialId.size)
    // The identifier is null because the placeholder list, and so the SQL text, changes with the
    // collection size, so this statement is not cached by a single id.
    driver.execute(identifier = null, sql = """DELETE FROM Dataset WHERE trialId NOT IN $q""",
        parameters = trialId.size) {
      var i : Int = 0
      for(trialId_ in trialId) {
        // Binds one parameter per element in iteration order, from index 0 upward, matching the
        // placeholders that createArguments produced for the same size. A duplicate trial id
        // simply binds twice.
        bindLong(i++, DatasetAdapter.trialIdAdapter.encode(trialId_))
      }
    }
    // The notification uses a fixed id even though the statement itself ran uncached. Only the
    // table name passed to emit decides which listeners are notified.
    notifyQueries(-647270823) { emit ->
      emit("Dataset")
    }
  }

  /**
   * Deletes the datasets of the given trials.
   */
  public fun deleteDatasetsIn(trialId: Collection<Int>) {
    // Builds one placeholder per trial id, so three ids give three placeholders to bind.
    val q = createArguments(trialId.size)
    // Same binding scheme as deleteDatasetsNotIn, with the condition inverted: only rows whose
    // trialId matches one of the bound values are removed.
    driver.execute(identifier = null, sql = """DELETE FROM Dataset WHERE trialId IN $q""",
        parameters = trialId.size) {
      var i : Int = 0
      for(trialId_ in trialId) {
        bindLong(i++, DatasetAdapter.trialIdAdapter.encode(trialId_))
      }
    }
    // Tells Dataset listeners to refresh after the delete, whether or not any rows matched.
    notifyQueries(-647270824) { emit ->
      emit("Dataset")
    }
  }

  /**
   * Wraps each (id, trialId) row in an IntPair, covering every dataset without filtering or
   * ordering.
   */
  public fun datasetTrialIds(): Query<IntPair> = datasetTrialIdsMapped { id, trialId ->
    IntPair(
      id = id,
      trialId = trialId,
    )
  }

  /**
   * The factory Query listens on the Dataset table only. Both columns are non-null here, so `!!`
   * throws if the schema ever returns NULL for them.
   */
  public fun <T : Any> datasetTrialIdsMapped(mapper: (`id`: Int, `trialId`: Int) -> T):
      Query<T> = Query(-2094894865,
      arrayOf("Dataset"), driver, "Dataset.sq", "getDatasetTrialIds", "SELECT id, trialId FROM Dataset")
      { cursor ->
    mapper(
      DatasetAdapter.idAdapter.decode(cursor.getLong(0)!!),
      DatasetAdapter.trialIdAdapter.decode(cursor.getLong(1)!!)
    )
  }

  /**
   * The result has one row per combination of matching joined rows, not one row per dataset. For
   * example, two DatasetDimensionMeta rows and three BrameTor rows, with one match each in
   * the other tables, give six rows. Callers have to collapse the duplicates themselves.
   */
  public fun getDatasetWithDetails(id: Int): Query<DatasetWithDetails> =
      getDatasetWithDetailsMapped(id, ::DatasetWithDetails)

  // The mapper receives the columns of Dataset, DatasetDimensionMeta, DatasetDimensionMetaLimit,
  // Dimension, DimensionMeta, BrameTor, BrameTorLimit and TrialLimit, in that order.
  public fun <T : Any> getDatasetWithDetailsMapped(id: Int, mapper: (
    Int, String, String, Int, Int, Int, Boolean, Boolean, Boolean, Int,
    Int?, Int?, Int?, String?, Boolean?, Boolean?, Boolean?, Int?, Int?,
    Int?, String?, Boolean?, Int?,
    String?, String?, String?, String?, SyncState?, Instant?, Int?,
    Int?, String?, String?, Boolean?,
    Int?, String?, String?, Int?, Int?, MeasurementType2?, Boolean?, Double?, Double?, LocalDate?, LocalDate?,
    Int?, Int?, String?, Boolean?, Boolean?, Boolean?, Boolean?, Boolean?, Boolean?,
    Int?, Int?, Int?, Int?, Int?,
    Int?, Int?, String?,
    Int?, String?,
  ) -> T): Query<T> =
      DatasetWithDetailsQuery(id) { cursor ->
    mapper(
      DatasetAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      DatasetAdapter.imageResolutionHeightAdapter.decode(cursor.getLong(3)!!),
      DatasetAdapter.imageResolutionWidthAdapter.decode(cursor.getLong(4)!!),
      DatasetAdapter.orderAdapter.decode(cursor.getLong(5)!!),
      cursor.getBoolean(6)!!,
      cursor.getBoolean(7)!!,
      cursor.getBoolean(8)!!,
      DatasetAdapter.trialIdAdapter.decode(cursor.getLong(9)!!),
      cursor.getLong(10)?.let { DatasetDimensionMetaAdapter.idAdapter.decode(it) },
      cursor.getLong(11)?.let { DatasetDimensionMetaAdapter.orderAdapter.decode(it) },
      cursor.getLong(12)?.let { DatasetDimensionMetaAdapter.internalOrderAdapter.decode(it) },
      cursor.getString(13),
      cursor.getBoolean(14),
      cursor.getBoolean(15),
      cursor.getBoolean(16),
      cursor.getLong(17)?.let { DatasetDimensionMetaAdapter.datasetIdAdapter.decode(it) },
      cursor.getLong(18)?.let { DatasetDimensionMetaAdapter.dimensionMetaIdAdapter.decode(it) },
      cursor.getLong(19)?.let { DatasetDimensionMetaLimitAdapter.idAdapter.decode(it) },
      cursor.getString(20),
      cursor.getBoolean(21),
      cursor.getLong(22)?.let {
          // Every column from a left-joined table may be NULL when no row matched. The ?.let
          // therefore skips the adapter and passes null through, while the Dataset columns 0 to 9
          // use `!!` because the WHERE clause guarantees a Dataset row.
          DatasetDimensionMetaLimitAdapter.datasetDimensionMetaIdAdapter.decode(it) },
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27)?.let { DimensionAdapter.stateAdapter.decode(it) },
      cursor.getString(28)?.let { DimensionAdapter.createdTimestampAdapter.decode(it) },
      cursor.getLong(29)?.let { DimensionAdapter.dimensionMetaIdAdapter.decode(it) },
      cursor.getLong(30)?.let { DimensionMetaAdapter.idAdapter.decode(it) },
      cursor.getString(31),
      cursor.getString(32),
      cursor.getBoolean(33),
      cursor.getLong(34)?.let { BrameTorAdapter.idAdapter.decode(it) },
      cursor.getString(35),
      cursor.getString(36),
      cursor.getLong(37)?.let { BrameTorAdapter.orderAdapter.decode(it) },
      cursor.getLong(38)?.let { BrameTorAdapter.internalOrderAdapter.decode(it) },
      cursor.getString(39)?.let { BrameTorAdapter.typeAdapter.decode(it) },
      cursor.getBoolean(40),
      cursor.getDouble(41),
      cursor.getDouble(42),
      cursor.getString(43)?.let { BrameTorAdapter.dateMinValueAdapter.decode(it) },
      cursor.getString(44)?.let { BrameTorAdapter.dateMaxValueAdapter.decode(it) },
      cursor.getLong(45)?.let { BrameTorAdapter.precisionDigitsAdapter.decode(it) },
      cursor.getLong(46)?.let { BrameTorAdapter.precisionDecimalsAdapter.decode(it) },
      cursor.getString(47),
      cursor.getBoolean(48),
      cursor.getBoolean(49),
      cursor.getBoolean(50),
      cursor.getBoolean(51),
      cursor.getBoolean(52),
      cursor.getBoolean(53),
      cursor.getLong(54)?.let { BrameTorAdapter.datasetIdAdapter.decode(it) },
      cursor.getLong(55)?.let { BrameTorAdapter.measurementTypeIdAdapter.decode(it) },
      cursor.getLong(56)?.let { BrameTorAdapter.unitIdAdapter.decode(it) },
      cursor.getLong(57)?.let { BrameTorAdapter.dimensionMetaIdAdapter.decode(it) },
      cursor.getLong(58)?.let { BrameTorAdapter.datasetDimensionMetaIdAdapter.decode(it) },
      cursor.getLong(59)?.let { BrameTorLimitAdapter.orderAdapter.decode(it) },
      cursor.getLong(60)?.let { BrameTorLimitAdapter.brameTorIdAdapter.decode(it) },
      cursor.getString(61),
      cursor.getLong(62)?.let { TrialLimitAdapter.brameTorIdAdapter.decode(it) },
      cursor.getString(63),
    )
  }

  /**
   * Returns at most one id: the trial's dataset with the lowest order that has at least one
   * DatasetDimensionMeta flagged for plotting. It returns no row when none qualifies.
   */
  public fun getMasterDatasetIdForTrial(trialId: Int): Query<Int> =
      MasterDatasetIdForTrialQuery(trialId) { cursor ->
    DatasetAdapter.idAdapter.decode(cursor.getLong(0)!!)
  }

  /**
   * Builds MasterDatasetIds from positional arguments, so swapping id and trialId in the
   * constructor would silently mix them up.
   */
  public fun masterDatasetIds(): Query<MasterDatasetIds> = masterDatasetIdsMapped { id, trialId ->
    MasterDatasetIds(
      id,
      trialId,
    )
  }

  /**
   * The inner JOIN drops datasets with no plot-flagged DatasetDimensionMeta. With no DISTINCT, a
   * dataset that has two such rows appears twice. Results run across all trials, sorted by
   * Dataset.order ascending.
   */
  public fun <T : Any> masterDatasetIdsMapped(mapper: (`id`: Int, `trialId`: Int) -> T):
      Query<T> = Query(-977609427,
      arrayOf("Dataset", "DatasetDimensionMeta"), driver, "Dataset.sq", "getMasterDatasetIds", """
  |SELECT Dataset.id, trialId FROM Dataset
  |JOIN DatasetDimensionMeta
  |ON DatasetDimensionMeta.datasetId = Dataset.id AND DatasetDimensionMeta.shouldBeUsedForPlot = 1
  |ORDER BY Dataset.`order` ASC
  """.trimMargin()) { cursor ->
    mapper(
      DatasetAdapter.idAdapter.decode(cursor.getLong(0)!!),
      DatasetAdapter.trialIdAdapter.decode(cursor.getLong(1)!!)
    )
  }

  /**
   * Same rows as getTrialDatasets, but sorted by order and then by name.
   */
  public fun getOrderedDatasetsForTrial(trialId: Int): Query<Dataset2> =
      getOrderedDatasetsForTrialMapped(trialId) {
      // The trial parameter is named trialId_ to avoid shadowing the outer trialId argument. Each
      // row's own trialId column is what gets stored.
      id, name, code, imageResolutionHeight, imageResolutionWidth, order, shouldSkipDimensionSelection,
      shouldForceSiteSelection, canAddFact, trialId_ ->
    Dataset2(
      id = id,
      name = name,
      code = code,
      imageResolutionHeight = imageResolutionHeight,
      imageResolutionWidth = imageResolutionWidth,
      order = order,
      shouldSkipDimensionSelection = shouldSkipDimensionSelection,
      shouldForceSiteSelection = shouldForceSiteSelection,
      canAddFact = canAddFact,
      trialId = trialId_,
    )
  }

  /**
   * The cursor indexes 0 to 9 assume the Dataset column order that SELECT * returns; adding or
   * reordering a Dataset column shifts every later index.
   */
  public fun <T : Any> getOrderedDatasetsForTrialMapped(trialId: Int, mapper: (id: Int, name:
      String, code: String, imageResolutionHeight: Int, imageResolutionWidth: Int, order: Int,
      shouldSkipDimensionSelection: Boolean, shouldForceSiteSelection: Boolean, canAddFact:
      Boolean, trialId: Int) -> T): Query<T> =
      OrderedDatasetsForTrialQuery(trialId) { cursor ->
    mapper(
      DatasetAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      DatasetAdapter.imageResolutionHeightAdapter.decode(cursor.getLong(3)!!),
      DatasetAdapter.imageResolutionWidthAdapter.decode(cursor.getLong(4)!!),
      DatasetAdapter.orderAdapter.decode(cursor.getLong(5)!!),
      cursor.getBoolean(6)!!,
      cursor.getBoolean(7)!!,
      cursor.getBoolean(8)!!,
      DatasetAdapter.trialIdAdapter.decode(cursor.getLong(9)!!),
    )
  }

  /**
   * Returns each id once per call, even when a dataset has several plot-flagged
   * DatasetDimensionMeta rows, because the SQL uses DISTINCT.
   */
  public fun getPlotDatasetIdsForTrials(trialId: Collection<Int>): Query<Int> =
      PlotDatasetIdsForTrialsQuery(trialId) { cursor ->
    DatasetAdapter.idAdapter.decode(cursor.getLong(0)!!)
  }

  /**
   * Selects datasets of the given trials linked to a DimensionMeta whose slug is 'site'. Unlike
   * hasSite, a link counts whatever its isRequired or shouldBeUsedForPlot flags.
   */
  public fun getSiteDatasetIdsForTrials(trialId: Collection<Int>): Query<Int> =
      SiteDatasetIdsForTrialsQuery(trialId) { cursor ->
    DatasetAdapter.idAdapter.decode(cursor.getLong(0)!!)
  }

  /** Every dataset, read by position like getTrialDatasets. */
  public fun selectAll(): Query<Dataset2> = Query(-1209371451, arrayOf("Dataset"), driver,
      "Dataset.sq", "selectAll", "SELECT Dataset.* FROM Dataset") { cursor ->
    Dataset2(
      id = DatasetAdapter.idAdapter.decode(cursor.getLong(0)!!),
      name = cursor.getString(1)!!,
      code = cursor.getString(2)!!,
      imageResolutionHeight = DatasetAdapter.imageResolutionHeightAdapter.decode(cursor.getLong(3)!!),
      imageResolutionWidth = DatasetAdapter.imageResolutionWidthAdapter.decode(cursor.getLong(4)!!),
      order = DatasetAdapter.orderAdapter.decode(cursor.getLong(5)!!),
      shouldSkipDimensionSelection = cursor.getBoolean(6)!!,
      shouldForceSiteSelection = cursor.getBoolean(7)!!,
      canAddFact = cursor.getBoolean(8)!!,
      trialId = DatasetAdapter.trialIdAdapter.decode(cursor.getLong(9)!!),
    )
  }

  /**
   * Unsorted: with no ORDER BY, the rows come back in whatever order SQLite produces.
   */
  public fun getTrialDatasets(trialId: Int): Query<Dataset2> = getTrialDatasetsMapped(trialId) {
      id, name, code, imageResolutionHeight, imageResolutionWidth, order, shouldSkipDimensionSelection,
      shouldForceSiteSelection, canAddFact, trialId_ ->
    Dataset2(
      id = id,
      name = name,
      code = code,
      imageResolutionHeight = imageResolutionHeight,
      imageResolutionWidth = imageResolutionWidth,
      order = order,
      shouldSkipDimensionSelection = shouldSkipDimensionSelection,
      shouldForceSiteSelection = shouldForceSiteSelection,
      canAddFact = canAddFact,
      trialId = trialId_,
    )
  }

  /**
   * Reads the same ten Dataset columns in the same positions as getOrderedDatasetsForTrialMapped
   * and selectAll.
   */
  public fun <T : Any> getTrialDatasetsMapped(trialId: Int, mapper: (id: Int, name: String, code:
      String, imageResolutionHeight: Int, imageResolutionWidth: Int, order: Int,
      shouldSkipDimensionSelection: Boolean, shouldForceSiteSelection: Boolean, canAddFact:
      Boolean, trialId: Int) -> T): Query<T> = TrialDatasetsQuery(trialId) { cursor ->
    mapper(
      DatasetAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      DatasetAdapter.imageResolutionHeightAdapter.decode(cursor.getLong(3)!!),
      DatasetAdapter.imageResolutionWidthAdapter.decode(cursor.getLong(4)!!),
      DatasetAdapter.orderAdapter.decode(cursor.getLong(5)!!),
      cursor.getBoolean(6)!!,
      cursor.getBoolean(7)!!,
      cursor.getBoolean(8)!!,
      DatasetAdapter.trialIdAdapter.decode(cursor.getLong(9)!!),
    )
  }

  /**
   * The query yields one row holding 1 or 0 when the dataset exists, and no row at all when it
   * does not. A single-row read therefore fails for an unknown id rather than returning false.
   */
  public fun hasPlots(datasetId: Int): Query<Boolean> = HasPlotsQuery(datasetId) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Same row shape as hasPlots: true only if a site dimension meta is required or plot-flagged for
   * this dataset, with no row for an unknown id.
   */
  public fun hasSite(datasetId: Int): Query<Boolean> = HasSiteQuery(datasetId) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Inserts a single Dataset row. The id may be null, in which case SQL NULL is bound for the id
   * column.
   */
  public fun insertDataset(
    id: Int?,
    name: String,
    code: String,
    imageResolutionHeight: Int,
    imageResolutionWidth: Int,
    order: Int,
    shouldSkipDimensionSelection: Boolean,
    shouldForceSiteSelection: Boolean,
    canAddFact: Boolean,
    trialId: Int,
  ) {
    // `order` is quoted with backticks because ORDER is an SQL keyword. The parameter count of 10
    // must equal the number of `?` placeholders.
    driver.execute(
      identifier = -462673404,
      sql = """
      |INSERT INTO Dataset (
      |    id,
      |    name,
      |    code,
      |    imageResolutionHeight,
      |    imageResolutionWidth,
      |    `order`,
      |    shouldSkipDimensionSelection,
      |    shouldForceSiteSelection,
      |    canAddFact,
      |    trialId
      |) VALUES (
      |    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?
      |)
      """.trimMargin(),
      parameters = 10,
    ) {
      // A null id skips the adapter and binds NULL; any other id is encoded to Long first.
      bindLong(0, id?.let { DatasetAdapter.idAdapter.encode(it) })
      bindString(1, name)
      bindString(2, code)
      // Each bind index is the column's position in the INSERT list, so indexes 3 and 4 are height
      // and width.
      bindLong(
        3,
        DatasetAdapter.imageResolutionHeightAdapter.encode(imageResolutionHeight)
      )
      bindLong(
        4,
        DatasetAdapter.imageResolutionWidthAdapter.encode(imageResolutionWidth)
      )
      // Binds order to the `order` column, which getOrderedDatasetsForTrial, masterDatasetIds and
      // getMasterDatasetIdForTrial sort by.
      bindLong(5, DatasetAdapter.orderAdapter.encode(order))
      // The three flags are bound as booleans at indexes 6 to 8, matching the getBoolean reads at
      // positions 6 to 8 in the row mappers.
      bindBoolean(6, shouldSkipDimensionSelection)
      bindBoolean(7, shouldForceSiteSelection)
      bindBoolean(8, canAddFact)
      bindLong(9, DatasetAdapter.trialIdAdapter.encode(trialId))
    }
    // Notifies only Dataset listeners, which is enough for every query here because each one
    // listens on Dataset.
    notifyQueries(-462673404) { emit ->
      emit("Dataset")
    }
  }

  /**
   * Reads one dataset with all its linked rows through eight joins. The id property holds the
   * bound parameter so execute can reach it on every run.
   */
  private inner class DatasetWithDetailsQuery<out T : Any>(
    public val id: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Every join is a LEFT JOIN, so a dataset with no DatasetDimensionMeta and no BrameTor still
     * yields one row, with columns 10 to 63 all NULL. An unknown id yields no rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // SELECT * returns the columns of the tables in join order: Dataset 0 to 9,
      // DatasetDimensionMeta 10 to 18, DatasetDimensionMetaLimit 19 to 22, Dimension 23 to 29,
      // DimensionMeta 30 to 33, BrameTor 34 to 58, BrameTorLimit 59 to 61 and TrialLimit 62 to 63.
      return driver.executeQuery(-1882217905, sql = """
      |SELECT *
      |FROM Dataset
      |LEFT JOIN DatasetDimensionMeta ON DatasetDimensionMeta.datasetId = Dataset.id
      |LEFT JOIN DatasetDimensionMetaLimit ON DatasetDimensionMetaLimit.datasetDimensionMetaId = DatasetDimensionMeta.id
      |LEFT JOIN Dimension ON Dimension.id = DatasetDimensionMetaLimit.dimensionId
      |LEFT JOIN DimensionMeta ON DimensionMeta.id = DatasetDimensionMeta.dimensionMetaId
      |LEFT JOIN BrameTor ON BrameTor.datasetId = Dataset.id
      |LEFT JOIN BrameTorLimit ON BrameTorLimit.brameTorId = BrameTor.id
      |LEFT JOIN TrialLimit ON TrialLimit.brameTorId = BrameTor.id
      |WHERE Dataset.id = ?
      """.trimMargin(), mapper, 1) {
        // The single parameter is the Dataset.id in the WHERE clause, encoded through the Dataset
        // id adapter.
        bindLong(0, DatasetAdapter.idAdapter.encode(id))
      }
    }

    /**
     * Listens on all eight joined tables, so a change to any of them re-runs the query. The list
     * must stay in step with the JOIN clauses.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Dataset", "DatasetDimensionMeta", "DatasetDimensionMetaLimit", "Dimension",
          "DimensionMeta", "BrameTor", "BrameTorLimit", "TrialLimit", listener = listener)
    }

    /**
     * Must name the same tables as addListener so that the listener is removed from each one.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Dataset", "DatasetDimensionMeta", "DatasetDimensionMetaLimit",
          "Dimension", "DimensionMeta", "BrameTor", "BrameTorLimit", "TrialLimit",
          listener = listener)
    }

    /**
     * The label combines the .sq file name and the query name, as in the factory-built queries.
     */
    override fun toString(): String = "Dataset.sq:getDatasetWithDetails"
  }

  /**
   * Backs getMasterDatasetIdForTrial. It listens on both joined tables because a change to the
   * shouldBeUsedForPlot flag can change which id wins.
   */
  private inner class MasterDatasetIdForTrialQuery<out T : Any>(
    public val trialId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // LIMIT 1 after sorting by order picks the lowest-ordered qualifying dataset. For example,
      // qualifying datasets with orders 3 and 1 return the one with order 1. Datasets with equal
      // order have no defined winner.
      return driver.executeQuery(1341377011, sql = """
      |SELECT Dataset.id FROM Dataset
      |JOIN DatasetDimensionMeta
      |ON DatasetDimensionMeta.datasetId = Dataset.id AND DatasetDimensionMeta.shouldBeUsedForPlot = 1
      |WHERE Dataset.trialId = ?
      |ORDER BY Dataset.`order` ASC LIMIT 1
      """.trimMargin(), mapper, 1) {
        bindLong(0, DatasetAdapter.trialIdAdapter.encode(trialId))
      }
    }

    /**
     * The table list matches the two tables in the FROM and JOIN clauses.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Dataset", "DatasetDimensionMeta", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Dataset", "DatasetDimensionMeta", listener = listener)
    }

    override fun toString(): String = "Dataset.sq:getMasterDatasetIdForTrial"
  }

  /**
   * Backs getOrderedDatasetsForTrial and depends only on the Dataset table.
   */
  private inner class OrderedDatasetsForTrialQuery<out T : Any>(
    public val trialId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // Sorting by name breaks ties in order. For example, (order 2, "B"), (1, "C") and (1, "A")
      // come back as (1, "A"), (1, "C"), (2, "B").
      return driver.executeQuery(1062877706,
          """SELECT * FROM Dataset WHERE trialId = ? ORDER BY `order`, name""", mapper, 1) {
            bindLong(0, DatasetAdapter.trialIdAdapter.encode(trialId))
          }
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("Dataset", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Dataset", listener = listener)
    }

    override fun toString(): String = "Dataset.sq:getOrderedDatasetsForTrial"
  }

  /**
   * Holds the whole collection, so the placeholder count is recomputed on every execute from the
   * current size.
   */
  private inner class PlotDatasetIdsForTrialsQuery<out T : Any>(
    public val trialIds: Collection<Int>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // Placeholders are built at execute time. The statement is uncached, with a null identifier,
      // because its text depends on trialIds.size.
      val q = createArguments(trialIds.size)
      // The inner JOIN plus the shouldBeUsedForPlot filter keeps only datasets with at least one
      // plot-flagged dimension meta.
      return driver.executeQuery(identifier = null, sql = """
      |SELECT DISTINCT Dataset.id FROM Dataset
      |JOIN DatasetDimensionMeta ON DatasetDimensionMeta.datasetId = Dataset.id
      |WHERE DatasetDimensionMeta.shouldBeUsedForPlot = 1
      |AND Dataset.trialId IN $q
      """.trimMargin(), mapper = mapper, parameters = trialIds.size) {
        // Bind indexes follow the collection's iteration order and match the placeholders one for
        // one.
        var i : Int = 0
        for(trialIds_ in trialIds) {
          bindLong(i++, DatasetAdapter.trialIdAdapter.encode(trialIds_))
        }
      }
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("Dataset", "DatasetDimensionMeta", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Dataset", "DatasetDimensionMeta", listener = listener)
    }

    override fun toString(): String = "Dataset.sq:getPlotDatasetIdsForTrials"
  }

  /**
   * Backs getSiteDatasetIdsForTrials and listens on DimensionMeta as well, because the slug filter
   * reads that table.
   */
  private inner class SiteDatasetIdsForTrialsQuery<out T : Any>(
    public val trialIds: Collection<Int>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val q = createArguments(trialIds.size)
      // The two inner joins require both a DatasetDimensionMeta and its DimensionMeta row.
      // DISTINCT collapses datasets linked to the site meta more than once.
      return driver.executeQuery(identifier = null, sql = """
      |SELECT DISTINCT Dataset.id FROM Dataset
      |JOIN DatasetDimensionMeta ON DatasetDimensionMeta.datasetId = Dataset.id
      |JOIN DimensionMeta ON DimensionMeta.id = DatasetDimensionMeta.dimensionMetaId
      |WHERE DimensionMeta.slug = 'site'
      |AND Dataset.trialId IN $q
      """.trimMargin(), mapper = mapper, parameters = trialIds.size) {
        var i : Int = 0
        for(trialIds_ in trialIds) {
          bindLong(i++, DatasetAdapter.trialIdAdapter.encode(trialIds_))
        }
      }
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("Dataset", "DatasetDimensionMeta", "DimensionMeta", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Dataset", "DatasetDimensionMeta", "DimensionMeta", listener = listener)
    }

    override fun toString(): String = "Dataset.sq:getSiteDatasetIdsForTrials"
  }

  /**
   * Backs getTrialDatasets and returns the full Dataset columns for a single trial.
   */
  private inner class TrialDatasetsQuery<out T : Any>(
    public val trialId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // The parameter count of 1 matches the single placeholder, which is bound to the encoded
      // trialId.
      return driver.executeQuery(1795987974, """SELECT * FROM Dataset WHERE trialId = ?""", mapper, 1) {
        bindLong(0, DatasetAdapter.trialIdAdapter.encode(trialId))
      }
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("Dataset", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Dataset", listener = listener)
    }

    override fun toString(): String = "Dataset.sq:getTrialDatasets"
  }

  /**
   * Backs hasPlots. The subquery correlates on Dataset.id from the outer row, which is why both
   * tables are listened to.
   */
  private inner class HasPlotsQuery<out T : Any>(
    public val datasetId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // EXISTS yields 1 or 0 and never NULL, so the `!!` in hasPlots holds whenever a row is
      // returned.
      return driver.executeQuery(1632427459, sql = """
      |SELECT EXISTS (
      |    SELECT 1 FROM DatasetDimensionMeta
      |    WHERE DatasetDimensionMeta.datasetId = Dataset.id
      |    AND DatasetDimensionMeta.shouldBeUsedForPlot = 1
      |)
      |FROM Dataset WHERE Dataset.id = ?
      """.trimMargin(), mapper, 1) {
        bindLong(0, DatasetAdapter.idAdapter.encode(datasetId))
      }
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("DatasetDimensionMeta", "Dataset", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DatasetDimensionMeta", "Dataset", listener = listener)
    }

    override fun toString(): String = "Dataset.sq:hasPlots"
  }

  /**
   * Backs hasSite. It listens on DimensionMeta too, because the slug check reads it.
   */
  private inner class HasSiteQuery<out T : Any>(
    public val datasetId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // A linked dimension meta counts only if its slug is 'site' and it is either required or
      // plot-flagged. A site link with both flags at 0 gives false.
      return driver.executeQuery(1576766230, sql = """
      |SELECT EXISTS (
      |    SELECT 1 FROM DatasetDimensionMeta
      |    JOIN DimensionMeta ON DimensionMeta.id = DatasetDimensionMeta.dimensionMetaId
      |    WHERE DatasetDimensionMeta.datasetId = Dataset.id
      |    AND (DatasetDimensionMeta.isRequired = 1 OR DatasetDimensionMeta.shouldBeUsedForPlot = 1)
      |    AND DimensionMeta.slug = 'site'
      |)
      |FROM Dataset WHERE Dataset.id = ?
      """.trimMargin(), mapper, 1) {
        bindLong(0, DatasetAdapter.idAdapter.encode(datasetId))
      }
    }

    /**
     * Lists the three tables that the outer query and the correlated subquery read.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DatasetDimensionMeta", "DimensionMeta", "Dataset", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DatasetDimensionMeta", "DimensionMeta", "Dataset", listener = listener)
    }

    override fun toString(): String = "Dataset.sq:hasSite"
  }
}
