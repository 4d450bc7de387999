/*
 * Reads and writes rows of the MeasurementAnalysisJob table through a SqlDriver, converting
 * between Kotlin types and stored columns with the adapters in MeasurementAnalysisJobAdapter. Each
 * write method runs its SQL with positional placeholders filled by a matching private bind
 * function. It then calls notifyQueries with a private notify function that emits the table name,
 * so every Query watching this table re-runs. getAllJobs and getLatestJob return Query objects
 * that decode each cursor row by column position into a caller's mapper, while single-job reads,
 * deletes and upserts address rows by the factId, brameTorId and analysisType triple.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import app.models.MeasurementType2
import app.trait.action.CanopyType
import overview.models.ColumnKey
import overview.models.TrialPlotKey
import kotlinx.datetime.Instant

/**
 * Takes the driver, which TransacterImpl uses for transactions and notifications, and the adapter
 * bundle that every bind and decode step goes through; the bind helpers reach the adapters through
 * their db parameter, which is always this instance.
 */
class MeasurementAnalysisJobQueries(
  driver: SqlDriver,
  private val MeasurementAnalysisJobAdapter: MeasurementAnalysisJob.MeasurementAnalysisJobAdapter,
) : TransacterImpl(driver) {
  /**
   * Removes the rows matching one factId, brameTorId and analysisType, the same key that
   * upsertJob updates.
   */
  public fun deleteJob(
    factId: String,
    brameTorId: Int,
    analysisType: CanopyType,
  ) {
    // The number is this statement's identifier for the driver and is reused for notifyQueries
    // below; the 3 matches the three placeholders that bindDeleteJob fills at indexes 0 to 2.
    driver.execute(-1004560700, """DELETE FROM MeasurementAnalysisJob WHERE factId = ? AND brameTorId = ? AND analysisType = ?""",
        3) {
      bindDeleteJob(factId, this@MeasurementAnalysisJobQueries, brameTorId, analysisType,
            this)
    }
    // Notification runs after the DELETE has executed, so getAllJobs and getLatestJob listeners
    // re-query and see the row gone; it is sent whether or not any row matched.
    notifyQueries(-1004560700) { emit ->
      notifyDeleteJob(emit)
    }
  }

  /**
   * Broader than deleteJob: with analysisType left out of the WHERE clause, every job for the
   * given factId and brameTorId is removed, whatever its analysis type.
   */
  public fun deleteJobsByMeasurement(factId: String, brameTorId: Int) {
    driver.execute(-294831332, """DELETE FROM MeasurementAnalysisJob WHERE factId = ? AND brameTorId = ?""",
        2) { bindDeleteJobsByMeasurement(factId, this@MeasurementAnalysisJobQueries,
        brameTorId, this) }
    notifyQueries(-294831332) { emit ->
      notifyDeleteJobsByMeasurement(emit)
    }
  }

  /**
   * Keeps only jobs whose trialId appears in the collection and deletes the rest; with trials 3, 8
   * and 12 given, a row with trialId 5 is removed.
   */
  public fun deleteJobsNotIn(trialId: Collection<Int>) {
    // For three ids this yields a parenthesised list of three placeholders, so the SQL text
    // changes with the collection size.
    val trialIdIndexes = createArguments(count = trialId.size)
    // No statement identifier is passed because the text varies with the number of ids and cannot
    // be cached under one key; the parameter count equals trialId.size.
    driver.execute(null, """DELETE FROM MeasurementAnalysisJob WHERE trialId NOT IN $trialIdIndexes""",
        trialId.size) { bindDeleteNotIn(trialId, this@MeasurementAnalysisJobQueries, this) }
    notifyQueries(-1845195146) { emit ->
      notifyDeleteNotIn(emit)
    }
  }

  /**
   * Convenience overload that hands each decoded row straight to the MeasurementAnalysisJob
   * constructor in column order.
   */
  public fun getAllJobs(): Query<MeasurementAnalysisJob> = getAllJobs { trialId, factId,
      brameTorId, measurementOrder, measurementType, targetBrameTorId,
      targetMeasurementOrder, columnKey, plotKey, analysisType, inputValue, createdTimestamp,
      modelId, prompt ->
    MeasurementAnalysisJob(
      trialId,
      factId,
      brameTorId,
      measurementOrder,
      measurementType,
      targetBrameTorId,
      targetMeasurementOrder,
      columnKey,
      plotKey,
      analysisType,
      inputValue,
      createdTimestamp,
      modelId,
      prompt
    )
  }

  /**
   * The Query is registered for the MeasurementAnalysisJob table, so any notify that emits that
   * name marks it for re-execution; the two strings name the source file and label used to
   * describe it.
   */
  public fun <T : Any> getAllJobs(mapper: (
    trialId: Int,
    factId: String,
    brameTorId: Int,
    measurementOrder: Int,
    measurementType: MeasurementType2,
    targetBrameTorId: Int,
    targetMeasurementOrder: Int,
    columnKey: ColumnKey,
    plotKey: TrialPlotKey,
    analysisType: CanopyType,
    inputValue: kotlin.String,
    createdTimestamp: Instant,
    modelId: String?,
    prompt: String?,
  ) -> T): Query<T> = Query(1578467055, arrayOf("MeasurementAnalysisJob"),
      driver, "MeasurementAnalysisJob.sq", "getAllJobs", "SELECT * FROM MeasurementAnalysisJob") {
      // Columns are read by position from SELECT *, so positions 0 to 13 must follow the table's
      // column order; every column except modelId and prompt is asserted non-null with !!, and a
      // NULL in one of them throws.
      cursor ->
    mapper(
      MeasurementAnalysisJobAdapter.trialIdAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!,
      MeasurementAnalysisJobAdapter.brameTorIdAdapter.decode(cursor.getLong(2)!!),
      MeasurementAnalysisJobAdapter.measurementOrderAdapter.decode(cursor.getLong(3)!!),
      MeasurementAnalysisJobAdapter.measurementTypeAdapter.decode(cursor.getString(4)!!),
      MeasurementAnalysisJobAdapter.targetBrameTorIdAdapter.decode(cursor.getLong(5)!!),
      MeasurementAnalysisJobAdapter.targetMeasurementOrderAdapter.decode(cursor.getLong(6)!!),
      MeasurementAnalysisJobAdapter.columnKeyAdapter.decode(cursor.getString(7)!!),
      MeasurementAnalysisJobAdapter.plotKeyAdapter.decode(cursor.getString(8)!!),
      MeasurementAnalysisJobAdapter.analysisTypeAdapter.decode(cursor.getString(9)!!),
      cursor.getString(10)!!,
      MeasurementAnalysisJobAdapter.createdTimestampAdapter.decode(cursor.getString(11)!!),
      cursor.getString(12),
      cursor.getString(13)
    )
  }

  /**
   * Filters on the same factId, brameTorId and analysisType triple that upsertJob uses to
   * find the row to update.
   */
  public fun getLatestJob(
    factId: String,
    brameTorId: Int,
    analysisType: CanopyType,
  ): Query<MeasurementAnalysisJob> = getLatestJob(factId, brameTorId, analysisType)
      { trialId, factId_, brameTorId_, measurementOrder, measurementType,
      targetBrameTorId, targetMeasurementOrder, columnKey, plotKey, analysisType_, inputValue,
      createdTimestamp, modelId, prompt ->
    MeasurementAnalysisJob(
      trialId,
      factId_,
      brameTorId_,
      measurementOrder,
      measurementType,
      targetBrameTorId,
      targetMeasurementOrder,
      columnKey,
      plotKey,
      analysisType_,
      inputValue,
      createdTimestamp,
      modelId,
      prompt
    )
  }

  /**
   * Decodes rows the same way as getAllJobs but is backed by LatestJobQuery, which binds the three
   * key values; the result holds every row matching that key.
   */
  public fun <T : Any> getLatestJob(
    factId: String,
    brameTorId: Int,
    analysisType: CanopyType,
    mapper: (
      trialId: Int,
      factId: String,
      brameTorId: Int,
      measurementOrder: Int,
      measurementType: MeasurementType2,
      targetBrameTorId: Int,
      targetMeasurementOrder: Int,
      columnKey: ColumnKey,
      plotKey: TrialPlotKey,
      analysisType: CanopyType,
      inputValue: kotlin.String,
      createdTimestamp: Instant,
      modelId: String?,
      prompt: String?,
    ) -> T,
  ): Query<T> = LatestJobQuery(factId, brameTorId, analysisType) { cursor ->
    mapper(
      MeasurementAnalysisJobAdapter.trialIdAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!,
      MeasurementAnalysisJobAdapter.brameTorIdAdapter.decode(cursor.getLong(2)!!),
      MeasurementAnalysisJobAdapter.measurementOrderAdapter.decode(cursor.getLong(3)!!),
      MeasurementAnalysisJobAdapter.measurementTypeAdapter.decode(cursor.getString(4)!!),
      MeasurementAnalysisJobAdapter.targetBrameTorIdAdapter.decode(cursor.getLong(5)!!),
      MeasurementAnalysisJobAdapter.targetMeasurementOrderAdapter.decode(cursor.getLong(6)!!),
      MeasurementAnalysisJobAdapter.columnKeyAdapter.decode(cursor.getString(7)!!),
      MeasurementAnalysisJobAdapter.plotKeyAdapter.decode(cursor.getString(8)!!),
      MeasurementAnalysisJobAdapter.analysisTypeAdapter.decode(cursor.getString(9)!!),
      cursor.getString(10)!!,
      MeasurementAnalysisJobAdapter.createdTimestampAdapter.decode(cursor.getString(11)!!),
      cursor.getString(12),
      cursor.getString(13)
    )
  }

  /**
   * Writes one job per factId, brameTorId and analysisType key. The UPDATE refreshes an
   * existing row, and the INSERT adds a new one.
   */
  public fun upsertJob(
    inputValue: String,
    createdTimestamp: Instant,
    columnKey: ColumnKey,
    plotKey: TrialPlotKey,
    targetBrameTorId: Int,
    targetMeasurementOrder: Int,
    modelId: String?,
    prompt: String?,
    factId: String,
    brameTorId: Int,
    analysisType: CanopyType,
    trialId: Int,
    measurementOrder: Int,
    measurementType: MeasurementType2,
  ) {
    // Update the existing row first; the insert is ignored when the row already exists.
    transaction {
      // Eleven placeholders: the eight SET values at indexes 0 to 7 and the key triple at 8 to 10,
      // in the order bindUpdateJob fills them.
      driver.execute(2011943470, """
          |UPDATE MeasurementAnalysisJob SET
          |    inputValue = ?,
          |    createdTimestamp = ?,
          |    columnKey = ?,
          |    plotKey = ?,
          |    targetBrameTorId = ?,
          |    targetMeasurementOrder = ?,
          |    modelId = ?,
          |    prompt = ?
          |WHERE factId = ? AND brameTorId = ? AND analysisType = ?
          """.trimMargin(), 11) {
          // trialId, measurementOrder and measurementType are not passed here, so an existing row
          // keeps its stored values for them and only a newly inserted row takes the ones given.
          bindUpdateJob(inputValue, this@MeasurementAnalysisJobQueries, createdTimestamp, columnKey,
            plotKey, targetBrameTorId, targetMeasurementOrder, modelId, prompt, factId,
            brameTorId, analysisType, this)
      }
      // Runs inside the same transaction as the UPDATE, so both statements commit or roll back
      // together.
      driver.execute(2011943471, """
          |INSERT OR IGNORE INTO MeasurementAnalysisJob (
          |    trialId,
          |    factId,
          |    brameTorId,
          |    measurementOrder,
          |    measurementType,
          |    targetBrameTorId,
          |    targetMeasurementOrder,
          |    columnKey,
          |    plotKey,
          |    analysisType,
          |    inputValue,
          |    createdTimestamp,
          |    modelId,
          |    prompt
          |) VALUES (
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?
          |)
          """.trimMargin(), 14) {
          // Binds all fourteen columns at indexes 0 to 13, following the column list above.
          bindInsertJob(this@MeasurementAnalysisJobQueries, trialId, factId, brameTorId,
            measurementOrder, measurementType, targetBrameTorId, targetMeasurementOrder,
            columnKey, plotKey, analysisType, inputValue, createdTimestamp, modelId, prompt, this)
      }
    }
    // Called after the transaction block returns, so listeners re-query only once both statements
    // have run, with one notification for the pair.
    notifyQueries(-1338687043) { emit ->
      notifyUpsertJob(emit)
    }
  }

  /**
   * Clears the whole table with no key filter.
   */
  public fun deleteAllJobs() {
    // Zero parameters, so no binder block is passed.
    driver.execute(-1004569432, """DELETE FROM MeasurementAnalysisJob""", 0)
    notifyQueries(-1004569432) { emit ->
      notifyDeleteAllJobs(emit)
    }
  }

  /**
   * Binds the key triple in WHERE order: factId as text, brameTorId as a long and analysisType as
   * text, each converted by its adapter except factId.
   */
  private fun bindDeleteJob(
    factId: String,
    db: MeasurementAnalysisJobQueries,
    brameTorId: Int,
    analysisType: CanopyType,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, factId)
    execute.bindLong(1, db.MeasurementAnalysisJobAdapter.brameTorIdAdapter.encode(brameTorId))
    execute.bindString(2, db.MeasurementAnalysisJobAdapter.analysisTypeAdapter.encode(analysisType))
  }

  /**
   * Emits the one table name that both reading queries listen on; every notify helper here emits
   * the same name.
   */
  private fun notifyDeleteJob(emit: (String) -> Unit) {
    emit("MeasurementAnalysisJob")
  }

  /**
   * Two-key counterpart of bindDeleteJob, filling indexes 0 and 1 only.
   */
  private fun bindDeleteJobsByMeasurement(
    factId: String,
    db: MeasurementAnalysisJobQueries,
    brameTorId: Int,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, factId)
    execute.bindLong(1, db.MeasurementAnalysisJobAdapter.brameTorIdAdapter.encode(brameTorId))
  }

  private fun notifyDeleteJobsByMeasurement(emit: (String) -> Unit) {
    emit("MeasurementAnalysisJob")
  }

  private fun bindDeleteNotIn(
    trialId: Collection<Int>,
    db: MeasurementAnalysisJobQueries,
    execute: SqlPreparedStatement,
  ) {
    // One placeholder per trial id, bound in iteration order.
    var trialIdIndex = 0
    // Index 0 goes to the first id the collection yields; for [3, 8, 12] the encoded ids land at
    // 0, 1 and 2, matching the placeholders built by createArguments.
    trialId.forEach { trialId_ ->
      execute.bindLong(trialIdIndex, db.MeasurementAnalysisJobAdapter.trialIdAdapter.encode(trialId_))
      trialIdIndex++
     }
  }

  private fun notifyDeleteNotIn(emit: (String) -> Unit) {
    emit("MeasurementAnalysisJob")
  }

  /**
   * A getLatestJob query that keeps its key values as fields, so each re-execution after a
   * notification binds the same factId, brameTorId and analysisType.
   */
  private inner class LatestJobQuery<out T : Any>(
    public val factId: String,
    public val brameTorId: Int,
    public val analysisType: CanopyType,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Uses a fixed identifier because this SQL text never changes; the 3 is the parameter count
     * that bindLatestJob fills.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-327546354,
        """SELECT * FROM MeasurementAnalysisJob WHERE factId = ? AND brameTorId = ? AND analysisType = ?""",
        mapper, 3) { bindLatestJob(this@LatestJobQuery, this@MeasurementAnalysisJobQueries, this) }

    /**
     * Registers on the table name that the write methods emit, which is how a deleteJob or
     * upsertJob call makes this query run again.
     */
    override fun addListener(listener: Query.Listener): Unit =
        driver.addListener("MeasurementAnalysisJob", listener = listener)

    override fun removeListener(listener: Query.Listener): Unit =
        driver.removeListener("MeasurementAnalysisJob", listener = listener)

    /**
     * Text returned when the query is printed, naming the source file and label.
     */
    override fun toString(): String = "MeasurementAnalysisJob.sq:getLatestJob"
  }

  /**
   * Reads the key from the LatestJobQuery instance rather than from parameters, encoding
   * brameTorId and analysisType with the same adapters the delete and update binders use, so the
   * queried values match the stored ones.
   */
  private fun bindLatestJob(
    latestJob: LatestJobQuery<*>,
    db: MeasurementAnalysisJobQueries,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, latestJob.factId)
    execute.bindLong(1, db.MeasurementAnalysisJobAdapter.brameTorIdAdapter.encode(latestJob.brameTorId))
    execute.bindString(2, db.MeasurementAnalysisJobAdapter.analysisTypeAdapter.encode(latestJob.analysisType))
  }

  /**
   * Positions follow the UPDATE text, SET values first and then the WHERE key; the db parameter
   * sits second in the argument list but binds nothing.
   */
  private fun bindUpdateJob(
    inputValue: String,
    db: MeasurementAnalysisJobQueries,
    createdTimestamp: Instant,
    columnKey: ColumnKey,
    plotKey: TrialPlotKey,
    targetBrameTorId: Int,
    targetMeasurementOrder: Int,
    modelId: String?,
    prompt: String?,
    factId: String,
    brameTorId: Int,
    analysisType: CanopyType,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, inputValue)
    execute.bindString(1,
        db.MeasurementAnalysisJobAdapter.createdTimestampAdapter.encode(createdTimestamp))
    execute.bindString(2, db.MeasurementAnalysisJobAdapter.columnKeyAdapter.encode(columnKey))
    execute.bindString(3, db.MeasurementAnalysisJobAdapter.plotKeyAdapter.encode(plotKey))
    execute.bindLong(4,
        db.MeasurementAnalysisJobAdapter.targetBrameTorIdAdapter.encode(targetBrameTorId))
    execute.bindLong(5,
        db.MeasurementAnalysisJobAdapter.targetMeasurementOrderAdapter.encode(targetMeasurementOrder))
    // modelId and prompt are nullable and bound as they are, so a null from the caller writes NULL
    // into the column.
    execute.bindString(6, modelId)
    execute.bindString(7, prompt)
    execute.bindString(8, factId)
    execute.bindLong(9, db.MeasurementAnalysisJobAdapter.brameTorIdAdapter.encode(brameTorId))
    execute.bindString(10, db.MeasurementAnalysisJobAdapter.analysisTypeAdapter.encode(analysisType))
  }

  /**
   * Column order here is the INSERT list order, which differs from the UPDATE order: trialId comes
   * first and inputValue falls at index 10.
   */
  private fun bindInsertJob(
    db: MeasurementAnalysisJobQueries,
    trialId: Int,
    factId: String,
    brameTorId: Int,
    measurementOrder: Int,
    measurementType: MeasurementType2,
    targetBrameTorId: Int,
    targetMeasurementOrder: Int,
    columnKey: ColumnKey,
    plotKey: TrialPlotKey,
    analysisType: CanopyType,
    inputValue: String,
    createdTimestamp: Instant,
    modelId: String?,
    prompt: String?,
    execute: SqlPreparedStatement,
  ) {
    execute.bindLong(0, db.MeasurementAnalysisJobAdapter.trialIdAdapter.encode(trialId))
    execute.bindString(1, factId)
    execute.bindLong(2, db.MeasurementAnalysisJobAdapter.brameTorIdAdapter.encode(brameTorId))
    execute.bindLong(3, db.MeasurementAnalysisJobAdapter.measurementOrderAdapter.encode(measurementOrder))
    execute.bindString(4, db.MeasurementAnalysisJobAdapter.measurementTypeAdapter.encode(measurementType))
    execute.bindLong(5,
        db.MeasurementAnalysisJobAdapter.targetBrameTorIdAdapter.encode(targetBrameTorId))
    execute.bindLong(6,
        db.MeasurementAnalysisJobAdapter.targetMeasurementOrderAdapter.encode(targetMeasurementOrder))
    execute.bindString(7, db.MeasurementAnalysisJobAdapter.columnKeyAdapter.encode(columnKey))
    execute.bindString(8, db.MeasurementAnalysisJobAdapter.plotKeyAdapter.encode(plotKey))
    execute.bindString(9, db.MeasurementAnalysisJobAdapter.analysisTypeAdapter.encode(analysisType))
    execute.bindString(10, inputValue)
    execute.bindString(11, db.MeasurementAnalysisJobAdapter.createdTimestampAdapter.encode(createdTimestamp))
    execute.bindString(12, modelId)
    execute.bindString(13, prompt)
  }

  /**
   * Upsert notification, emitted once even though two statements ran.
   */
  private fun notifyUpsertJob(emit: (String) -> Unit) {
    emit("MeasurementAnalysisJob")
  }

  private fun notifyDeleteAllJobs(emit: (String) -> Unit) {
    emit("MeasurementAnalysisJob")
  }
}
