/*
 * Reads and changes the ExtraLog table through a SQLDelight driver, using the injected adapters to
 * turn stored column values into typed Kotlin values and back. Log rows move through a sync cycle
 * that these statements support: insertLog copies an Extra's current row into a new log with a
 * chosen state, and markAllPreparing or markTrialPreparing flags every unsynced row as
 * 'preparing_for_sync'. getForSync or getForTrialSync then reads exactly those flagged rows, and
 * markAllSynced or markTrialSynced turns only the flagged rows into 'synced'. Each write then
 * calls notifyQueries for ExtraLog, so live Query objects listening on that table run again. The
 * trial-scoped variants reach the trial through Dataset.trialId.
 */
package app.trial3

import kotlinx.datetime.Instant
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.models.SyncState
import app.sync.model.GetForSync
import app.sync.model.GetForTrialSync

/**
 * The three adapter sets each cover one group of columns: ExtraLogAdapter the log's own columns,
 * ExtraDimensionAdapter the joined dimension columns, and DatasetAdapter only the trialId that the
 * trial-scoped statements bind.
 */
public class ExtraLogQueries(
  driver: SqlDriver,
  private val ExtraLogAdapter: ExtraLog2.ExtraLogAdapters,
  private val DatasetAdapter: Dataset2.DatasetAdapters,
  private val ExtraDimensionAdapter: TreatmentFactorAdapters,
) : TransacterImpl(driver) {
  /**
   * Tells the listeners of the ExtraLog table to read it again (SQLDelight keeps no cache of its own; the
   * v1 sync's clearCache).
   */
  public fun notifyTable() {
    // Only the ExtraLog key is emitted, but that still reaches GetForTrialSyncQuery because
    // ExtraLog is one of the three tables it listens on.
    notifyQueries(1966966921) { emit -> emit("ExtraLog") }
  }

  /**
   * Default mapper that packs each joined row into GetForSync; the four dimension values are
   * passed by name, and a log without a dimension gets null for all four.
   */
  public fun getForSync(): Query<GetForSync> = getForSync { id, timestamp, createdTimestamp, latitude,
      longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes,
      filename, url, comment, state, isCreatedLocally, isDeleted, isUploaded, version, historyId,
      sourceId, visitId, datasetId, brameTorId, factId, dimensionMetaId, extraId, dimensionId,
      order ->
    GetForSync(
      id,
      timestamp,
      createdTimestamp,
      latitude,
      longitude,
      altitude,
      horizontalAccuracy,
      verticalAccuracy,
      locationValidUntil,
      updatedAttributes,
      filename,
      url,
      comment,
      state,
      isCreatedLocally,
      isDeleted,
      isUploaded,
      version,
      historyId,
      sourceId,
      visitId,
      datasetId,
      brameTorId,
      factId,
      dimensionMetaId = dimensionMetaId,
      extraId = extraId,
      dimensionId = dimensionId,
      order = order
    )
  }

  /**
   * The cursor is read by position, not by column name. Indices 0–23 are taken as the ExtraLog
   * columns in table order and 24–27 as the joined ExtraDimension columns, so adding or reordering
   * columns in either table shifts every later index. The LEFT JOIN on ExtraDimension.extraId =
   * ExtraLog.sourceId keeps a log that has no dimension, with columns 24–27 null, which is why
   * those four are decoded only through ?.let. A log whose sourceId matches two dimension rows
   * comes back twice, once per dimension. A NULL in any column read with !! throws instead of
   * mapping.
   */
  public fun <T : Any> getForSync(mapper: (
    id: String,
    timestamp: Instant,
    createdTimestamp: Instant,
    latitude: Double?,
    longitude: Double?,
    altitude: Double?,
    horizontalAccuracy: Double?,
    verticalAccuracy: Double?,
    locationValidUntil: Instant?,
    updatedAttributes: List<String>?,
    filename: String?,
    url: String?,
    comment: String?,
    state: SyncState,
    isCreatedLocally: Boolean,
    isDeleted: Boolean,
    isUploaded: Boolean,
    version: Int,
    historyId: String,
    sourceId: String,
    visitId: String?,
    datasetId: Int,
    brameTorId: Int?,
    factId: String?,
    dimensionMetaId: Int?,
    extraId: String?,
    dimensionId: String?,
    order: Int?,
  ) -> T): Query<T> = Query(1767898251, arrayOf("ExtraLog", "ExtraDimension"), driver, "ExtraLog.sq",
      "getForSync", """
  |SELECT * FROM ExtraLog
  |LEFT JOIN ExtraDimension ON ExtraDimension.extraId = ExtraLog.sourceId
  |WHERE state = 'preparing_for_sync'
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      ExtraLogAdapter.timestampAdapter.decode(cursor.getString(1)!!),
      ExtraLogAdapter.createdTimestampAdapter.decode(cursor.getString(2)!!),
      cursor.getDouble(3),
      cursor.getDouble(4),
      cursor.getDouble(5),
      cursor.getDouble(6),
      cursor.getDouble(7),
      cursor.getString(8)?.let { ExtraLogAdapter.locationValidUntilAdapter.decode(it) },
      cursor.getString(9)?.let { ExtraLogAdapter.updatedAttributesAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      ExtraLogAdapter.stateAdapter.decode(cursor.getString(13)!!),
      cursor.getBoolean(14)!!,
      cursor.getBoolean(15)!!,
      cursor.getBoolean(16)!!,
      ExtraLogAdapter.versionAdapter.decode(cursor.getLong(17)!!),
      cursor.getString(18)!!,
      cursor.getString(19)!!,
      cursor.getString(20),
      ExtraLogAdapter.datasetIdAdapter.decode(cursor.getLong(21)!!),
      cursor.getLong(22)?.let { ExtraLogAdapter.brameTorIdAdapter.decode(it) },
      cursor.getString(23),
      cursor.getLong(24)?.let { ExtraDimensionAdapter.dimensionMetaIdAdapter.decode(it) },
      cursor.getString(25),
      cursor.getString(26),
      cursor.getLong(27)?.let { ExtraDimensionAdapter.orderAdapter.decode(it) }
    )
  }

  /** Every extra log with its dimensions, whatever its state, read and mapped as getForSync reads them. */
  public fun selectAll(): Query<GetForSync> = Query(1767898252, arrayOf("ExtraLog", "ExtraDimension"),
      driver, "ExtraLog.sq", "selectAll", """
  |SELECT * FROM ExtraLog
  |LEFT JOIN ExtraDimension ON ExtraDimension.extraId = ExtraLog.sourceId
  """.trimMargin(), getForSync().mapper)

  /**
   * Same packing as getForSync, but into GetForTrialSync and limited to one trial through
   * GetForTrialSyncQuery.
   */
  public fun getForTrialSync(trialId: Int): Query<GetForTrialSync> = getForTrialSync(trialId) { id,
      timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy,
      locationValidUntil, updatedAttributes, filename, url, comment, state, isCreatedLocally, isDeleted,
      isUploaded, version, historyId, sourceId, visitId, datasetId, brameTorId, factId,
      dimensionMetaId, extraId, dimensionId, order ->
    GetForTrialSync(
      id,
      timestamp,
      createdTimestamp,
      latitude,
      longitude,
      altitude,
      horizontalAccuracy,
      verticalAccuracy,
      locationValidUntil,
      updatedAttributes,
      filename,
      url,
      comment,
      state,
      isCreatedLocally,
      isDeleted,
      isUploaded,
      version,
      historyId,
      sourceId,
      visitId,
      datasetId,
      brameTorId,
      factId,
      dimensionMetaId = dimensionMetaId,
      extraId = extraId,
      dimensionId = dimensionId,
      order = order
    )
  }

  /**
   * Uses the same positional decoding as getForSync. That only works because GetForTrialSyncQuery
   * selects ExtraLog.* then ExtraDimension.* and leaves out the Dataset columns it joins on.
   */
  public fun <T : Any> getForTrialSync(trialId: Int, mapper: (
    id: String,
    timestamp: Instant,
    createdTimestamp: Instant,
    latitude: Double?,
    longitude: Double?,
    altitude: Double?,
    horizontalAccuracy: Double?,
    verticalAccuracy: Double?,
    locationValidUntil: Instant?,
    updatedAttributes: List<String>?,
    filename: String?,
    url: String?,
    comment: String?,
    state: SyncState,
    isCreatedLocally: Boolean,
    isDeleted: Boolean,
    isUploaded: Boolean,
    version: Int,
    historyId: String,
    sourceId: String,
    visitId: String?,
    datasetId: Int,
    brameTorId: Int?,
    factId: String?,
    dimensionMetaId: Int?,
    extraId: String?,
    dimensionId: String?,
    order: Int?,
  ) -> T): Query<T> = GetForTrialSyncQuery(trialId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      ExtraLogAdapter.timestampAdapter.decode(cursor.getString(1)!!),
      ExtraLogAdapter.createdTimestampAdapter.decode(cursor.getString(2)!!),
      cursor.getDouble(3),
      cursor.getDouble(4),
      cursor.getDouble(5),
      cursor.getDouble(6),
      cursor.getDouble(7),
      cursor.getString(8)?.let { ExtraLogAdapter.locationValidUntilAdapter.decode(it) },
      cursor.getString(9)?.let { ExtraLogAdapter.updatedAttributesAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      ExtraLogAdapter.stateAdapter.decode(cursor.getString(13)!!),
      cursor.getBoolean(14)!!,
      cursor.getBoolean(15)!!,
      cursor.getBoolean(16)!!,
      ExtraLogAdapter.versionAdapter.decode(cursor.getLong(17)!!),
      cursor.getString(18)!!,
      cursor.getString(19)!!,
      cursor.getString(20),
      ExtraLogAdapter.datasetIdAdapter.decode(cursor.getLong(21)!!),
      cursor.getLong(22)?.let { ExtraLogAdapter.brameTorIdAdapter.decode(it) },
      cursor.getString(23),
      cursor.getLong(24)?.let { ExtraDimensionAdapter.dimensionMetaIdAdapter.decode(it) },
      cursor.getString(25),
      cursor.getString(26),
      cursor.getLong(27)?.let { ExtraDimensionAdapter.orderAdapter.decode(it) }
    )
  }

  /**
   * Builds a plain ExtraLog2 from the log's own 24 columns, with no dimension data.
   */
  public fun getLatestLogForExtra(sourceId: String): Query<ExtraLog2> = getLatestLogForExtra(sourceId) {
      // The mapper parameter is called sourceId_ so that it does not shadow the function's
      // sourceId argument inside the lambda.
      id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy,
      verticalAccuracy, locationValidUntil, updatedAttributes, filename, url, comment, state,
      isCreatedLocally, isDeleted, isUploaded, version, historyId, sourceId_, visitId, datasetId,
      brameTorId, factId ->
    ExtraLog2(
      id,
      timestamp,
      createdTimestamp,
      latitude,
      longitude,
      altitude,
      horizontalAccuracy,
      verticalAccuracy,
      locationValidUntil,
      updatedAttributes,
      filename,
      url,
      comment,
      state,
      isCreatedLocally,
      isDeleted,
      isUploaded,
      version,
      historyId,
      sourceId_,
      visitId,
      datasetId,
      brameTorId,
      factId
    )
  }

  /**
   * Reads only indices 0–23, matching the unjoined SELECT * over ExtraLog in
   * LatestLogForExtraQuery.
   */
  public fun <T : Any> getLatestLogForExtra(sourceId: String, mapper: (
    id: String,
    timestamp: Instant,
    createdTimestamp: Instant,
    latitude: Double?,
    longitude: Double?,
    altitude: Double?,
    horizontalAccuracy: Double?,
    verticalAccuracy: Double?,
    locationValidUntil: Instant?,
    updatedAttributes: List<String>?,
    filename: String?,
    url: String?,
    comment: String?,
    state: SyncState,
    isCreatedLocally: Boolean,
    isDeleted: Boolean,
    isUploaded: Boolean,
    version: Int,
    historyId: String,
    sourceId_: String,
    visitId: String?,
    datasetId: Int,
    brameTorId: Int?,
    factId: String?,
  ) -> T): Query<T> = LatestLogForExtraQuery(sourceId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      ExtraLogAdapter.timestampAdapter.decode(cursor.getString(1)!!),
      ExtraLogAdapter.createdTimestampAdapter.decode(cursor.getString(2)!!),
      cursor.getDouble(3),
      cursor.getDouble(4),
      cursor.getDouble(5),
      cursor.getDouble(6),
      cursor.getDouble(7),
      cursor.getString(8)?.let { ExtraLogAdapter.locationValidUntilAdapter.decode(it) },
      cursor.getString(9)?.let { ExtraLogAdapter.updatedAttributesAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      ExtraLogAdapter.stateAdapter.decode(cursor.getString(13)!!),
      cursor.getBoolean(14)!!,
      cursor.getBoolean(15)!!,
      cursor.getBoolean(16)!!,
      ExtraLogAdapter.versionAdapter.decode(cursor.getLong(17)!!),
      cursor.getString(18)!!,
      cursor.getString(19)!!,
      cursor.getString(20),
      ExtraLogAdapter.datasetIdAdapter.decode(cursor.getLong(21)!!),
      cursor.getLong(22)?.let { ExtraLogAdapter.brameTorIdAdapter.decode(it) },
      cursor.getString(23)
    )
  }

  /**
   * Counts every state other than 'synced' as pending, including rows already flagged
   * 'preparing_for_sync'. EXISTS always yields exactly one row holding 0 or 1, so the non-null
   * read cannot fail on an empty table, where the result is simply false.
   */
  public fun hasPendingSync(): Query<Boolean> = Query(901239061, arrayOf("ExtraLog"), driver,
      "ExtraLog.sq", "hasPendingSync",
      "SELECT EXISTS (SELECT 1 FROM ExtraLog WHERE state != 'synced')") { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Only rows whose timestamp is strictly earlier than the argument count. The comparison is made
   * in SQL on the text that timestampAdapter encodes, so it follows that text's ordering.
   */
  public fun hasPendingSyncBeforeDate(timestamp: Instant): Query<Boolean> =
      HasPendingSyncBeforeDateQuery(timestamp) { cursor ->
    cursor.getBoolean(0)!!
  }

  // Copies the current row of the Extra with id sourceId into a new log entry.
  public fun insertLog(
    id: String,
    version: Int,
    state: SyncState,
    sourceId: String,
  ) {
    // If no Extra has id sourceId, the SELECT yields no row and nothing is inserted, with no
    // error. A new row that collides with an existing one on a uniqueness constraint replaces that
    // row, because of OR REPLACE. The statement declares five parameters: the four values placed
    // first in the SELECT, then the WHERE filter.
    driver.execute(-258924293, """
        |INSERT OR REPLACE INTO ExtraLog (
        |    id,
        |    version,
        |    state,
        |    sourceId,
        |    timestamp,
        |    createdTimestamp,
        |    latitude,
        |    longitude,
        |    altitude,
        |    horizontalAccuracy,
        |    verticalAccuracy,
        |    locationValidUntil,
        |    updatedAttributes,
        |    filename,
        |    url,
        |    comment,
        |    isCreatedLocally,
        |    isDeleted,
        |    isUploaded,
        |    historyId,
        |    visitId,
        |    datasetId,
        |    brameTorId,
        |    factId
        |) SELECT
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    timestamp,
        |    createdTimestamp,
        |    latitude,
        |    longitude,
        |    altitude,
        |    horizontalAccuracy,
        |    verticalAccuracy,
        |    locationValidUntil,
        |    updatedAttributes,
        |    filename,
        |    url,
        |    comment,
        |    isCreatedLocally,
        |    isDeleted,
        |    isUploaded,
        |    historyId,
        |    visitId,
        |    datasetId,
        |    brameTorId,
        |    factId
        |    FROM Extra WHERE id = ?
        """.trimMargin(), 5) {
      // Bindings fill the placeholders strictly in the order they appear, so these calls must keep
      // the same order as the question marks in the SQL above.
      var _argIndex = 0
      bindString(_argIndex++, id)
      bindLong(_argIndex++, ExtraLogAdapter.versionAdapter.encode(version))
      bindString(_argIndex++, ExtraLogAdapter.stateAdapter.encode(state))
      bindString(_argIndex++, sourceId)
      // sourceId is bound a second time, this time for the WHERE id = ? filter on Extra, not for
      // the column value.
      bindString(_argIndex++, sourceId)
    }
    // Listeners run only after the write, so queries that re-run see the new log row.
    notifyQueries(-258924293) { emit ->
      emit("ExtraLog")
    }
  }

  /**
   * Only flagged rows change. A log inserted as unsynced after the flagging step stays pending for
   * the next cycle instead of being marked synced unsent.
   */
  public fun markAllSynced() {
    driver.execute(2016543588,
        """UPDATE ExtraLog SET state = 'synced' WHERE state = 'preparing_for_sync'""", 0)
    notifyQueries(2016543588) { emit ->
      emit("ExtraLog")
    }
  }

  /**
   * Example: if trial 7 owns datasets 3 and 4, a flagged log with datasetId 3 becomes synced,
   * while a flagged log with datasetId 5 keeps 'preparing_for_sync'.
   */
  public fun markTrialSynced(trialId: Int) {
    driver.execute(-50468015, """
    |WITH TrialDatasets AS (SELECT id FROM Dataset WHERE trialId = ?)
    |UPDATE ExtraLog SET state = 'synced' WHERE state = 'preparing_for_sync' AND datasetId IN TrialDatasets
  """.trimMargin(), 1) {
      // trialId goes through the Dataset adapter because it is compared with Dataset.trialId
      // inside the CTE.
      bindLong(0,  DatasetAdapter.trialIdAdapter.encode(trialId))
    }
    notifyQueries(-50468015) { emit ->
      emit("ExtraLog")
    }
  }

  /**
   * Flags every row that is not synced, including rows already flagged, so running it twice in a
   * row leaves the same result.
   */
  public fun markAllPreparing() {
    driver.execute(2035154592,
        """UPDATE ExtraLog SET state = 'preparing_for_sync' WHERE state != 'synced'""", 0)
    notifyQueries(2035154592) { emit ->
      emit("ExtraLog")
    }
  }

  /**
   * Same trial scoping as markTrialSynced, through the TrialDatasets CTE, but it flags the rows
   * instead of settling them.
   */
  public fun markTrialPreparing(trialId: Int) {
    driver.execute(-1946621299, """
    |WITH TrialDatasets AS (SELECT id FROM Dataset WHERE trialId = ?)
    |UPDATE ExtraLog SET state = 'preparing_for_sync' WHERE state != 'synced' AND datasetId IN TrialDatasets
  """.trimMargin(), 1) {
      bindLong(0, DatasetAdapter.trialIdAdapter.encode(trialId))
    }
    notifyQueries(-1946621299) { emit ->
      emit("ExtraLog")
    }
  }

  /**
   * Removes rows of every state, so logs not yet synced are lost too.
   */
  public fun deleteAll() {
    driver.execute(-1421657447, """DELETE FROM ExtraLog""", 0)
    notifyQueries(-1421657447) { emit ->
      emit("ExtraLog")
    }
  }

  /**
   * An inner class so that it can use the enclosing driver and DatasetAdapter. It listens on
   * Dataset as well, because changing a dataset's trialId changes which logs belong to the trial,
   * even when no log row changes.
   */
  private inner class GetForTrialSyncQuery<out T : Any>(
    public val trialId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ExtraLog", "ExtraDimension", "Dataset", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ExtraLog", "ExtraDimension", "Dataset", listener = listener)
    }

    override fun toString(): String = "ExtraLog.sq:getForTrialSync"

    /**
     * The inner JOIN on Dataset drops any log whose datasetId has no Dataset row, while the LEFT
     * JOIN keeps logs that have no dimension.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1136391905,
        """
    |SELECT ExtraLog.*, ExtraDimension.* FROM ExtraLog
    |JOIN Dataset ON Dataset.id = ExtraLog.datasetId
    |LEFT JOIN ExtraDimension ON ExtraDimension.extraId = ExtraLog.sourceId
    |WHERE state = 'preparing_for_sync' AND Dataset.trialId = ?
  """.trimMargin(), mapper, 1) {
      // The single parameter is the Dataset.trialId filter in the WHERE clause.
      bindLong(0,  DatasetAdapter.trialIdAdapter.encode(trialId))
    }
  }

  /**
   * Listens only on ExtraLog because the query reads no other table.
   */
  private inner class LatestLogForExtraQuery<out T : Any>(
    public val sourceId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ExtraLog", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ExtraLog", listener = listener)
    }

    override fun toString(): String = "ExtraLog.sq:getLatestLogForExtra"

    /**
     * Takes the row with the highest version for this source. Example: logs with versions 1, 2 and
     * 3 give the version-3 row, and a source with no logs gives no row at all. Which of two rows
     * with equal top versions is returned is not fixed by the SQL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2114875669,
        """
    |SELECT *
    |FROM ExtraLog
    |WHERE sourceId = ?
    |ORDER BY version DESC LIMIT 1
  """.trimMargin(), mapper, 1) {
      // sourceId is matched exactly against ExtraLog.sourceId.
      bindString(0, sourceId)
    }
  }

  /**
   * Holds the cut-off instant so that each re-run after a notification binds the same timestamp.
   */
  private inner class HasPendingSyncBeforeDateQuery<out T : Any>(
    public val timestamp: Instant,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ExtraLog", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ExtraLog", listener = listener)
    }

    override fun toString(): String = "ExtraLog.sq:hasPendingSyncBeforeDate"

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1062986434,
        "SELECT EXISTS (SELECT 1 FROM ExtraLog WHERE state != 'synced' AND timestamp < ?)", mapper,
        1) {
      // The instant is encoded as a string with the same adapter used to decode the stored
      // timestamp column, so both sides of the comparison share one text form.
      bindString(0, ExtraLogAdapter.timestampAdapter.encode(timestamp))
    }
  }
}
