/*
 * Writes and reads TrialLimit rows through the SQLDelight driver, each row pairing a measurement
 * meta with a dimension. Inserts and deletes run one statement and then notify listeners. Reads
 * return Query objects whose execute binds parameters again on every run, and whose listener lists
 * name the tables they read, so those notifications make them re-run. The Mapped variants decode
 * columns through the adapters and pass them to the caller's mapper, while the plain variants
 * build TrialLimit or GetDisabledDimensionInDataset rows.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Runs the TrialLimit statements: each row limits one measurement meta (brameTorId) to one trial
 * dimension (dimensionId). Every write notifies "TrialLimit" listeners so that open queries re-run.
 */
public class TrialLimitQueries(
  driver: SqlDriver,
  private val TrialLimitAdapter: TrialLimit.TrialLimitAdapter,
  private val BrameTorAdapter: BrameTor2.BrameTorAdapters,
  private val DatasetAdapter: Dataset2.DatasetAdapters,
  private val DimensionAdapter: Dimension.Adapter,
) : TransacterImpl(driver) {
  /**
   * The trialId argument is bound as the dimensionId column, as text and without an adapter.
   */
  public fun insertTrialLimit(metaId: Int, trialId: String) {
    driver.execute(
        identifier = -1_236_911_417,
        sql = """
        |INSERT INTO TrialLimit (
        |    brameTorId,
        |    dimensionId
        |) VALUES (?, ?)
        """.trimMargin(),
        parameters = 2
    ) {
      // Bind indexes start at zero, so metaId is encoded to a long and fills the first
      // placeholder.
      bindLong(0, TrialLimitAdapter.brameTorIdAdapter.encode(metaId))
      bindString(1, trialId)
    }
    notifyQueries(-1_236_911_417) { emit ->
      emit("TrialLimit")
    }
  }

  public fun getLimitsOfBrameTor(brameTorId: Collection<Int>): Query<TrialLimit> =
      getLimitsOfBrameTorMapped(brameTorId) { brameTorId_, dimensionId ->
    TrialLimit(
        brameTorId_,
        dimensionId
    )
  }

  /**
   * Both columns are read with !!, so a NULL in either one throws while the row is mapped.
   */
  public fun <T : Any> getLimitsOfBrameTorMapped(brameTorId: Collection<Int>,
      mapper: (brameTorId: Int, dimensionId: String) -> T): Query<T> =
      LimitsOfBrameTorQuery(brameTorId) { cursor ->
    mapper(
      TrialLimitAdapter.brameTorIdAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!
    )
  }

  /**
   * Like BrameTorLimitQueries.deleteByTrialIds: removes the limits whose measurement meta belongs
   * to a dataset of a trial outside the given ids.
   */
  public fun deleteNotInTrials(trialId: Collection<Int>) {
    // createArguments gives one "?" per id, so two ids give "(?, ?)". The SQL text therefore
    // changes with the collection size, which is why no fixed identifier is passed.
    val trialIdsPlaceholders = createArguments(trialId.size)
    // With an empty collection the NOT IN list is empty, so every limit whose measurement meta has
    // a dataset is deleted.
    driver.execute(
        identifier = null,
        sql = """
        |DELETE FROM TrialLimit
        |WHERE EXISTS (
        |    SELECT 1 FROM BrameTor
        |    INNER JOIN Dataset ON BrameTor.datasetId = Dataset.id
        |    WHERE BrameTor.id = TrialLimit.brameTorId
        |    AND Dataset.trialId NOT IN $trialIdsPlaceholders
        |)
        """.trimMargin(),
        parameters = trialId.size
    ) {
      // Ids are bound in the collection's iteration order, and each one fills the placeholder at
      // the same position.
      trialId.forEachIndexed { index, trialId_ ->
        bindLong(index, DatasetAdapter.trialIdAdapter.encode(trialId_))
      }
    }
    notifyQueries(-1_591_042_866) { emit ->
      emit("TrialLimit")
    }
  }

  /**
   * Deletes the trial limits of the measurement metas of the given trials' datasets.
   */
  public fun deleteInTrials(trialId: Collection<Int>) {
    // This uses the same placeholder scheme with IN. For ids [3, 5] the list becomes "(?, ?)",
    // with 3 bound at index 0 and 5 at index 1. An empty collection matches no trial, so nothing
    // is deleted.
    val trialIdsPlaceholders = createArguments(trialId.size)
    driver.execute(null, """
        |DELETE FROM TrialLimit
        |WHERE EXISTS (
        |    SELECT 1 FROM BrameTor
        |    INNER JOIN Dataset ON BrameTor.datasetId = Dataset.id
        |    WHERE BrameTor.id = TrialLimit.brameTorId
        |    AND Dataset.trialId IN $trialIdsPlaceholders
        |)
        """.trimMargin(), trialId.size) {
      trialId.forEachIndexed { index, trialId_ ->
        bindLong(index, DatasetAdapter.trialIdAdapter.encode(trialId_))
      }
    }
    notifyQueries(-1_591_042_867) { emit -> emit("TrialLimit") }
  }

  /**
   * One row per limit of a measurement meta in the trial's datasets, with the dimension meta of
   * the limiting dimension.
   */
  public fun getDisabledDimensionInDataset(trialId: Int): Query<GetDisabledDimensionInDataset> =
      getDisabledDimensionInDatasetMapped(trialId) { brameTorId, dimensionId, dimensionMetaId ->
    GetDisabledDimensionInDataset(
        brameTorId,
        dimensionId,
        dimensionMetaId
    )
  }

  /**
   * The third column comes from Dimension and is decoded with that table's adapter.
   */
  public fun <T : Any> getDisabledDimensionInDatasetMapped(trialId: Int, mapper: (
    brameTorId: Int,
    dimensionId: String,
    dimensionMetaId: Int,
  ) -> T): Query<T> = DisabledDimensionInDatasetQuery(trialId) { cursor ->
    mapper(
      TrialLimitAdapter.brameTorIdAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!,
      DimensionAdapter.dimensionMetaIdAdapter.decode(cursor.getLong(2)!!)
    )
  }

  /**
   * This removes the limits of all trials at once.
   */
  public fun deleteAll() {
    driver.execute(
        identifier = 1_045_563_310,
        sql = """DELETE FROM TrialLimit""",
        parameters = 0
    )
    notifyQueries(1_045_563_310) { emit ->
      emit("TrialLimit")
    }
  }

  /**
   * The id collection is kept so that each execute, including re-runs after a notification,
   * rebuilds the placeholders for its current size.
   */
  private inner class LimitsOfBrameTorQuery<out T : Any>(
    public val brameTorIds: Collection<Int>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val brameTorIdsPlaceholders = createArguments(brameTorIds.size)
      return driver.executeQuery(
        identifier = null,
        sql = """SELECT brameTorId, dimensionId FROM TrialLimit WHERE brameTorId IN $brameTorIdsPlaceholders""",
        mapper = mapper,
        parameters = brameTorIds.size
      ) {
        brameTorIds.forEachIndexed { index, brameTorId ->
          bindLong(index, TrialLimitAdapter.brameTorIdAdapter.encode(brameTorId))
        }
      }
    }

    /**
     * Only TrialLimit is watched, because this query reads no other table.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("TrialLimit", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("TrialLimit", listener = listener)
    }

    override fun toString(): String = "TrialLimit.sq:getLimitsOfBrameTor"
  }

  private inner class DisabledDimensionInDatasetQuery<out T : Any>(
    public val trialId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The inner joins leave out any limit whose dimension, measurement meta or dataset row has no
     * match.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = 1_707_361_243,
      sql = """
      |SELECT TrialLimit.brameTorId, TrialLimit.dimensionId, Dimension.dimensionMetaId
      |FROM TrialLimit
      |INNER JOIN Dimension ON Dimension.id = TrialLimit.dimensionId
      |INNER JOIN BrameTor ON BrameTor.id = TrialLimit.brameTorId
      |INNER JOIN Dataset ON Dataset.id = BrameTor.datasetId
      |WHERE Dataset.trialId = ?
      """.trimMargin(),
      mapper = mapper,
      parameters = 1
    ) {
      bindLong(0, DatasetAdapter.trialIdAdapter.encode(trialId))
    }

    override fun addListener(listener: Query.Listener) {
      // A write to any of the four joined tables can change the result, so all four are
      // registered.
      driver.addListener("TrialLimit", "Dimension", "BrameTor", "Dataset", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("TrialLimit", "Dimension", "BrameTor", "Dataset", listener = listener)
    }

    override fun toString(): String = "TrialLimit.sq:getDisabledDimensionInDataset"
  }
}
