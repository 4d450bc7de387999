/*
 * Runs the SQL of the FactLog table through a SQLDelight driver: it inserts and replaces log rows,
 * moves them through the draft, preparing_for_sync and synced states, and reads them back joined
 * with BrameTor and FactLogMeasurement. Reads are Query objects that register listeners on the
 * tables they read. Every write then calls notifyQueries with "FactLog", so those queries run
 * again. The sync reads and the final updates both select rows in state preparing_for_sync, so
 * they only see rows after markPendingForSync or markTrialPendingForSync has moved them there. The
 * adapters turn typed values such as Instant, Int, SyncState and List<String> into column
 * encodings and back.
 */
package app.trial3

import kotlinx.datetime.Instant
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.models.MeasurementType2
import app.models.SyncState
import app.sync.model2.GetForSync
import app.sync.model2.GetForTrialSync

/**
 * Each adapter encodes values when they are bound and decodes them when a row is read. The driver
 * goes to TransacterImpl, and the inner query classes below reach it from there.
 */
class FactLogQueries(
  driver: SqlDriver,
  private val factLogAdapter: FactLog2.FactLogAdapter,
  private val datasetAdapter: Dataset2.DatasetAdapters,
  private val factLogMeasurementAdapter: MeasurementAdapters2,
  private val brameTorAdapter: BrameTor2.BrameTorAdapters,
) : TransacterImpl(driver) {
  /**
   * Tells the listeners of the FactLog table to read it again (SQLDelight keeps no cache of its own; the
   * v1 sync's clearCache).
   */
  public fun notifyTable() {
    // Nothing is written here: the table name is only emitted, under an identifier of its own, so
    // every listener registered for FactLog runs its query again.
    notifyQueries(891639874) { emit -> emit("FactLog") }
  }

  fun insertDraft(
    id: String,
    version: Int,
    sourceId: String,
    timestamp: Instant,
    updatedAttributes: List<String>?,
    historyId: String,
    previousLogId: String,
  ) {
    // Copies the location fields, visitId and datasetId from the row whose id is previousLogId,
    // and stores the new row with state draft and isDeleted 0. If no row has that id, the SELECT
    // yields nothing and no row is inserted, with no error.
    driver.execute(-1831952379, """
        |INSERT INTO FactLog (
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
        |    isDeleted,
        |    historyId,
        |    visitId,
        |    datasetId
        |) SELECT
        |    ?,
        |    ?,
        |    'draft',
        |    ?,
        |    ?,
        |    ?,
        |    latitude,
        |    longitude,
        |    altitude,
        |    horizontalAccuracy,
        |    verticalAccuracy,
        |    locationValidUntil,
        |    ?,
        |    0,
        |    ?,
        |    visitId,
        |    datasetId
        |    FROM FactLog WHERE id = ?
        """.trimMargin(), 8) {
      // The timestamp is encoded once and bound twice, so the draft's timestamp and
      // createdTimestamp get identical text.
      val fact_timestamp = factLogAdapter.timestampAdapter.encode(timestamp)
      bindString(0, id)
      bindLong(1, factLogAdapter.versionAdapter.encode(version))
      bindString(2, sourceId)
      bindString(3, fact_timestamp)
      bindString(4, fact_timestamp)
      // A null list is bound as SQL NULL instead of being passed to the adapter.
      bindString(5, updatedAttributes?.let { factLogAdapter.updatedAttributesAdapter.encode(it) })
      bindString(6, historyId)
      // Index 7 is the WHERE id = ? of the SELECT, so it picks the row being copied and is not a
      // stored column.
      bindString(7, previousLogId)
    }
    // Listeners are told after the statement even when the SELECT copied nothing.
    notifyQueries(-1831952379) { emit ->
      emit("FactLog")
    }
  }

  fun deleteAll() {
    // Removes every FactLog row whatever its state, so hasPendingSync reads false afterwards.
    driver.execute(872196107, """DELETE FROM FactLog""", 0)
    notifyQueries(872196107) { emit ->
      emit("FactLog")
    }
  }

  /**
   * One row of getForSync, getAll and getForTrialSync: FactLog.*, FactLogMeasurement.*, then BrameTor's id, order
   * and type.
   */
  private fun <T : Any> readSyncRow(cursor: SqlCursor, mapper: FactLogSyncMapper<T>): T = readFactLogRow(cursor) { id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, state, isDeleted, version, historyId, sourceId, visitId, datasetId -> mapper(
    id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, state, isDeleted, version, historyId, sourceId, visitId, datasetId,
    cursor.getString(17)?.let { factLogMeasurementAdapter.typeAdapter.decode(it) },
    cursor.getLong(18)?.let { factLogMeasurementAdapter.orderAdapter.decode(it) },
    cursor.getString(19),
    cursor.getString(20),
    cursor.getString(21),
    cursor.getLong(22)?.let { factLogMeasurementAdapter.brameTorIdAdapter.decode(it) },
    cursor.getLong(23)?.let { factLogMeasurementAdapter.unitIdAdapter.decode(it) },
    brameTorAdapter.idAdapter.decode(cursor.getLong(24)!!),
    brameTorAdapter.orderAdapter.decode(cursor.getLong(25)!!),
    brameTorAdapter.typeAdapter.decode(cursor.getString(26)!!)
  ) }

  /**
   * Passes the 27 decoded values, in column order, straight into GetForSync.
   */
  internal fun getForSync(): Query<GetForSync> = getForSync { id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, state, isDeleted, version, historyId, sourceId, visitId, datasetId, type, order, value_, url, factLogId, brameTorId, unitId, id_, order_, type_ ->
    GetForSync(id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, state, isDeleted, version, historyId, sourceId, visitId, datasetId, type, order, value_, url, factLogId, brameTorId, unitId, id_, order_, type_)
  }

  /**
   * Yields one row per BrameTor of the log's dataset, so a log appears several times. The
   * inner JOIN drops logs whose dataset has no BrameTor at all. The LEFT JOIN leaves the
   * FactLogMeasurement columns null where nothing was recorded.
   */
  public fun <T : Any> getForSync(mapper: FactLogSyncMapper<T>): Query<T> {
    // The cursor indices in readSyncRow follow the column order of FactLog.* and then FactLogMeasurement.*.
    // Adding or reordering a column in either table shifts every later index.
    return Query(-137085607, arrayOf("FactLog", "FactLogMeasurement",
        "BrameTor"), driver, "FactLog.sq", "getForSync", """
    |SELECT FactLog.*, FactLogMeasurement.*, BrameTor.id, BrameTor.`order`, BrameTor.type FROM FactLog
    |JOIN BrameTor ON BrameTor.datasetId = FactLog.datasetId
    |LEFT JOIN FactLogMeasurement ON FactLogMeasurement.factLogId = FactLog.id AND FactLogMeasurement.brameTorId = BrameTor.id
    |WHERE state = 'preparing_for_sync'
    """.trimMargin()) { cursor -> readSyncRow(cursor, mapper) }
  }

  /**
   * Uses the same positional mapping as the getForSync overload, but over the unfiltered getAll
   * query.
   */
  internal fun getAll(): Query<GetForSync> = getAll { id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, state, isDeleted, version, historyId, sourceId, visitId, datasetId, type, order, value_, url, factLogId, brameTorId, unitId, id_, order_, type_ ->
    GetForSync(id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, state, isDeleted, version, historyId, sourceId, visitId, datasetId, type, order, value_, url, factLogId, brameTorId, unitId, id_, order_, type_)
  }

  /**
   * Every log, one row per BrameTor of its dataset, as getForSync.
   */
  public fun <T : Any> getAll(mapper: FactLogSyncMapper<T>): Query<T> {
    // Same columns as getForSync, for every log whatever its state.
    return Query(1538093411, arrayOf("FactLog", "FactLogMeasurement",
        "BrameTor"), driver, "FactLog.sq", "getAll", """
    |SELECT FactLog.*, FactLogMeasurement.*, BrameTor.id, BrameTor.`order`, BrameTor.type FROM FactLog
    |JOIN BrameTor ON BrameTor.datasetId = FactLog.datasetId
    |LEFT JOIN FactLogMeasurement ON FactLogMeasurement.factLogId = FactLog.id AND FactLogMeasurement.brameTorId = BrameTor.id
    """.trimMargin()) { cursor -> readSyncRow(cursor, mapper) }
  }

  /**
   * Uses the same 27-value mapping, but builds GetForTrialSync instead of GetForSync.
   */
  internal fun getForTrialSync(trialId: Int): Query<GetForTrialSync> = getForTrialSync(trialId) { id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, state, isDeleted, version, historyId, sourceId, visitId, datasetId, type, order, value_, url, factLogId, brameTorId, unitId, id_, order_, type_ ->
    GetForTrialSync(id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, state, isDeleted, version, historyId, sourceId, visitId, datasetId, type, order, value_, url, factLogId, brameTorId, unitId, id_, order_, type_)
  }

  /**
   * Rows go through readSyncRow, because TrialSyncQuery selects the same columns in the same order
   * as getForSync. Example: a dataset with three BrameTor and a log with one recorded measurement
   * gives three rows, two with null measurement fields.
   */
  public fun <T : Any> getForTrialSync(trialId: Int, mapper: FactLogSyncMapper<T>): Query<T> =
      TrialSyncQuery(trialId) { cursor -> readSyncRow(cursor, mapper) }

  /**
   * Maps the 17 FactLog columns into FactLog2 in order. The lambda names the column sourceId_, so
   * inside it sourceId still means the argument.
   */
  fun getLatestLogForFact(sourceId: String): Query<FactLog2> =
      getLatestLogForFact(sourceId) { id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, state, isDeleted, version, historyId, sourceId_, visitId, datasetId ->
    FactLog2(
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
      state,
      isDeleted,
      version,
      historyId,
      sourceId_,
      visitId,
      datasetId
    )
  }

  /**
   * Only columns 0 to 16 are read, through readFactLogRow, which matches LatestLogQuery selecting
   * FactLog alone.
   */
  public fun <T : Any> getLatestLogForFact(sourceId: String, mapper: (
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
    state: SyncState,
    isDeleted: Boolean,
    version: Int,
    historyId: String,
    sourceId_: String,
    visitId: String?,
    datasetId: Int,
  ) -> T): Query<T> = LatestLogQuery(sourceId) { cursor -> readFactLogRow(cursor, mapper) }

  /** Columns 0-16 of a row: FactLog.*, as getLatestLogForFact and readSyncRow read them. */
  private fun <T> readFactLogRow(cursor: SqlCursor, mapper: (String, Instant, Instant, Double?, Double?, Double?, Double?, Double?, Instant?, List<String>?, SyncState, Boolean, Int, String, String, String?, Int) -> T): T =
    mapper(
      cursor.getString(0)!!,
      factLogAdapter.timestampAdapter.decode(cursor.getString(1)!!),
      factLogAdapter.createdTimestampAdapter.decode(cursor.getString(2)!!),
      cursor.getDouble(3),
      cursor.getDouble(4),
      cursor.getDouble(5),
      cursor.getDouble(6),
      cursor.getDouble(7),
      cursor.getString(8)?.let { factLogAdapter.locationValidUntilAdapter.decode(it) },
      cursor.getString(9)?.let { factLogAdapter.updatedAttributesAdapter.decode(it) },
      factLogAdapter.stateAdapter.decode(cursor.getString(10)!!),
      cursor.getBoolean(11)!!,
      factLogAdapter.versionAdapter.decode(cursor.getLong(12)!!),
      cursor.getString(13)!!,
      cursor.getString(14)!!,
      cursor.getString(15),
      factLogAdapter.datasetIdAdapter.decode(cursor.getLong(16)!!)
    )

  /**
   * EXISTS always returns a single row holding 1 or 0, so the !! cannot fail here. A row in draft,
   * in preparing_for_sync or in any other state but synced makes the result true.
   */
  fun hasPendingSync(): Query<Boolean> = Query(-77399325, arrayOf("FactLog"),
      driver, "FactLog.sq", "hasPendingSync", """
  |SELECT EXISTS (SELECT 1 FROM FactLog WHERE state != 'synced')
  """.trimMargin()) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Works like hasPendingSync, but only rows whose timestamp is earlier than the given Instant
   * count.
   */
  fun hasPendingSyncBeforeDate(timestamp: Instant): Query<Boolean> = PendingBeforeDateQuery(timestamp)
      { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Builds the log from the Fact row whose id equals sourceId. All timestamps, location,
   * attributes, isDeleted, history, visit and dataset come from that row; only id, version and
   * state come from the arguments. INSERT OR REPLACE first removes any existing row that would
   * break a uniqueness constraint. If no Fact has that id, nothing is written.
   */
  fun upsertFromFact(
    id: String,
    version: Int,
    state: SyncState,
    sourceId: String,
  ) {
    driver.execute(-531943187, """
        |INSERT OR REPLACE INTO FactLog (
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
        |    isDeleted,
        |    historyId,
        |    visitId,
        |    datasetId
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
        |    isDeleted,
        |    historyId,
        |    visitId,
        |    datasetId
        |    FROM Fact WHERE id = ?
        """.trimMargin(), 5) {
      bindString(0, id)
      bindLong(1, factLogAdapter.versionAdapter.encode(version))
      bindString(2, factLogAdapter.stateAdapter.encode(state))
      // sourceId is bound twice: index 3 stores it in the sourceId column, and index 4 is the Fact
      // id in the WHERE clause.
      bindString(3, sourceId)
      bindString(4, sourceId)
    }
    notifyQueries(-531943187) { emit ->
      emit("FactLog")
    }
  }

  fun markSynced() {
    // Moves every preparing_for_sync row to synced, whatever trial it belongs to. Rows that are
    // still draft, for example ones inserted after markPendingForSync, keep their state and wait
    // for the next pass.
    driver.execute(111559730,
        """UPDATE FactLog SET state = 'synced' WHERE state = 'preparing_for_sync'""", 0)
    notifyQueries(111559730) { emit ->
      emit("FactLog")
    }
  }

  fun markTrialSynced(trialId: Int) {
    // The CTE collects the ids of the trial's datasets. Only logs whose datasetId is among them
    // change state.
    driver.execute(1111719455, """
    |WITH TrialDatasets AS (SELECT id FROM Dataset WHERE trialId = ?)
    |UPDATE FactLog SET state = 'synced' WHERE state = 'preparing_for_sync' AND datasetId IN TrialDatasets
    """.trimMargin(), 1) {
      // The only placeholder is the trialId inside the CTE.
      bindLong(0, datasetAdapter.trialIdAdapter.encode(trialId))
    }
    notifyQueries(1111719455) { emit ->
      emit("FactLog")
    }
  }

  fun markPendingForSync() {
    // Moves every row that is not synced into preparing_for_sync, including rows already there, so
    // running it twice gives the same result as running it once.
    driver.execute(130170734,
        """UPDATE FactLog SET state = 'preparing_for_sync' WHERE state != 'synced'""", 0)
    notifyQueries(130170734) { emit ->
      emit("FactLog")
    }
  }

  fun markTrialPendingForSync(trialId: Int) {
    // Only logs of the given trial's datasets change. Other trials' rows keep their state, so
    // getForTrialSync for this trial sees just its own logs.
    driver.execute(-784433829, """
    |WITH TrialDatasets AS (SELECT id FROM Dataset WHERE trialId = ?)
    |UPDATE FactLog SET state = 'preparing_for_sync' WHERE state != 'synced' AND datasetId IN TrialDatasets
    """.trimMargin(), 1) {
      bindLong(0, datasetAdapter.trialIdAdapter.encode(trialId))
    }
    notifyQueries(-784433829) { emit ->
      emit("FactLog")
    }
  }

  /**
   * The SQL binds trialId, so this class implements execute and the listener methods itself
   * instead of using the Query(...) factory that getForSync uses.
   */
  private inner class TrialSyncQuery<out T : Any>(
    private val trialId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The extra JOIN on Dataset only filters by trial and selects no columns, so the indices that
     * readSyncRow uses stay valid.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(863373011, """
    |SELECT FactLog.*, FactLogMeasurement.*, BrameTor.id, BrameTor.`order`, BrameTor.type FROM FactLog
    |JOIN Dataset ON Dataset.id = FactLog.datasetId
    |JOIN BrameTor ON BrameTor.datasetId = FactLog.datasetId
    |LEFT JOIN FactLogMeasurement ON FactLogMeasurement.factLogId = FactLog.id AND FactLogMeasurement.brameTorId = BrameTor.id
    |WHERE state = 'preparing_for_sync' AND Dataset.trialId = ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, datasetAdapter.trialIdAdapter.encode(trialId))
    }

    /**
     * Dataset is watched as well as the three tables of getForSync, because changing a dataset's
     * trialId changes which rows this query returns.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("FactLog", "FactLogMeasurement", "BrameTor", "Dataset",
          listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("FactLog", "FactLogMeasurement", "BrameTor", "Dataset",
          listener = listener)
    }

    override fun toString(): String = "FactLog.sq:getForTrialSync"
  }

  /**
   * The highest version for the source wins. With no matching row the result is empty. When
   * several rows share the top version, the SQL does not fix which one is returned.
   */
  private inner class LatestLogQuery<out T : Any>(
    private val sourceId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1725277405,
        """
    |SELECT *
    |FROM FactLog
    |WHERE sourceId = ?
    |ORDER BY version DESC LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindString(0, sourceId)
    }

    override fun addListener(listener: Listener) {
      driver.addListener("FactLog", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("FactLog", listener = listener)
    }

    override fun toString(): String = "FactLog.sq:getLatestLogForFact"
  }

  private inner class PendingBeforeDateQuery<out T : Any>(
    private val timestamp: Instant,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1678793968,
        """SELECT EXISTS (SELECT 1 FROM FactLog WHERE state != 'synced' AND timestamp < ?)""", mapper, 1) {
      // The bound Instant is encoded by the same adapter that stores the column. The < therefore
      // compares two strings of one encoding, and the result follows their text order.
      bindString(0, factLogAdapter.timestampAdapter.encode(timestamp))
    }

    override fun addListener(listener: Listener) {
      // Only FactLog is watched, because the SQL reads no other table.
      driver.addListener("FactLog", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("FactLog", listener = listener)
    }

    override fun toString(): String = "FactLog.sq:hasPendingSyncBeforeDate"
  }
}

/**
 * Row mapper of getForSync and getForTrialSync: FactLog's 17 columns, then FactLogMeasurement's
 * seven (null where nothing was recorded for the BrameTor) and BrameTor's id, order and type.
 */
public typealias FactLogSyncMapper<T> = (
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
  state: SyncState,
  isDeleted: Boolean,
  version: Int,
  historyId: String,
  sourceId: String,
  visitId: String?,
  datasetId: Int,
  type: MeasurementType2?,
  order: Int?,
  value_: String?,
  url: String?,
  factLogId: String?,
  brameTorId: Int?,
  unitId: Int?,
  id_: Int,
  order_: Int,
  type_: MeasurementType2,
) -> T
