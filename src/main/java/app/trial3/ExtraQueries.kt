/*
 * Reads and writes the Extra table through a SqlDriver. Each query is an ExtraQuery that binds its
 * parameters, runs its SQL and turns each cursor row into a value through readExtra, or through
 * readExtraWithDimension when ExtraDimension columns follow the Extra columns. Each overload
 * without a mapper supplies a lambda that builds an Extra or a FactExtras, so callers get typed
 * rows without writing a mapper. Every write runs driver.execute and then notifies the "Extra"
 * table, which re-runs any query registered on that table, joined ones included. Sync is a cycle
 * on the state column: prepareForSync (or prepareForTrialSync) moves unsynced rows to
 * 'preparing_for_sync', getForSync reads that batch and markSynced closes it, so a batch is only
 * sent and closed when the calls run in that order.
 */
package app.trial3

import kotlinx.datetime.Instant
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import app.models.SyncState

/**
 * Runs the Extra queries and updates, converting column values through the Extra, Dataset and
 * ExtraDimension adapters. Every write notifies "Extra" listeners so that open queries re-run.
 * Queries that join ExtraDimension return one row per dimension of an extra (the four dimension
 * columns are null for an extra without any), in the FactExtras shape.
 */
public class ExtraQueries(
  driver: SqlDriver,
  private val ExtraAdapter: BrameTorAdapters,
  private val DatasetAdapter: Dataset2.DatasetAdapters,
  private val ExtraDimensionAdapter: TreatmentFactorAdapters,
) : TransacterImpl(driver) {
  /**
   * Tells the listeners of the Extra table to read it again (SQLDelight keeps no cache of its own; the
   * v1 sync's clearCache).
   */
  public fun notifyTable() {
    // Only the "Extra" table is emitted, but the joined queries also register on "Extra", so they
    // re-run as well; no row is written here.
    notifyQueries(441001161) { emit -> emit("Extra") }
  }


  /**
   * The mapper rebuilds an Extra from the 23 decoded columns in table order, so an extra whose row
   * is read ends up with the same field values it was written with.
   */
  public fun getQueue(): Query<Extra> = getQueue() { id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, filename, url, comment, state, isCreatedLocally, isDeleted, isUploaded, historyId, referenceDimensionId, visitId, datasetId, brameTorId, factId ->
    Extra(id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, filename, url, comment, state, isCreatedLocally, isDeleted, isUploaded, historyId, referenceDimensionId, visitId, datasetId, brameTorId, factId)
  }

  /**
   * Every extra not flagged deleted.
   */
  public fun <T : Any> getQueue(mapper: ExtraMapper<T>): Query<T> = ExtraQuery(-1395406716, arrayOf("Extra"), "getQueue", """
  |SELECT * FROM Extra WHERE isDeleted = 0
  """.trimMargin(), 0, {}) { cursor -> readExtra(cursor, mapper) }

  /**
   * Only the literal 'synced' is excluded, so rows in 'preparing_for_sync' are also returned. An
   * extra can therefore appear here both before and during a sync batch.
   */
  public fun getQueueEntries(): Query<Extra> = getQueueEntries() { id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, filename, url, comment, state, isCreatedLocally, isDeleted, isUploaded, historyId, referenceDimensionId, visitId, datasetId, brameTorId, factId ->
    Extra(id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, filename, url, comment, state, isCreatedLocally, isDeleted, isUploaded, historyId, referenceDimensionId, visitId, datasetId, brameTorId, factId)
  }

  /**
   * Extras changed since the last sync, deleted ones included.
   */
  public fun <T : Any> getQueueEntries(mapper: ExtraMapper<T>): Query<T> = ExtraQuery(-1210842101, arrayOf("Extra"), "getQueueEntries", """
  |SELECT * FROM Extra WHERE state != 'synced'
  """.trimMargin(), 0, {}) { cursor -> readExtra(cursor, mapper) }

  /**
   * The filter checks url and isDeleted only; filename and isUploaded are not looked at. An extra
   * with a url is returned whether or not a local filename is set.
   */
  public fun getFilesToDownload(): Query<Extra> = getFilesToDownload() { id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, filename, url, comment, state, isCreatedLocally, isDeleted, isUploaded, historyId, referenceDimensionId, visitId, datasetId, brameTorId, factId ->
    Extra(id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, filename, url, comment, state, isCreatedLocally, isDeleted, isUploaded, historyId, referenceDimensionId, visitId, datasetId, brameTorId, factId)
  }

  /**
   * Extras with a file on the server (url set); callers take filename, url and timestamp.
   */
  public fun <T : Any> getFilesToDownload(mapper: ExtraMapper<T>): Query<T> = ExtraQuery(1417294920, arrayOf("Extra"), "getFilesToDownload", """
  |SELECT * FROM Extra WHERE url IS NOT NULL AND isDeleted = 0
  """.trimMargin(), 0, {}) { cursor -> readExtra(cursor, mapper) }

  /**
   * One FactExtras per joined row. For example, an extra with three ExtraDimension rows yields
   * three rows, and one with none yields a single row whose order, extraId, dimensionId and
   * dimensionMetaId are null. An id in the list with no extra adds no row, and an id listed twice
   * still matches each row once, because IN is a set test.
   */
  public fun getById(id: Collection<String>): Query<FactExtras> = getById(id) { id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, filename, url, comment, state, isCreatedLocally, isDeleted, isUploaded, historyId, referenceDimensionId, visitId, datasetId, brameTorId, factId, order, extraId, dimensionId, dimensionMetaId ->
    FactExtras(id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, filename, url, comment, state, isCreatedLocally, isDeleted, isUploaded, historyId, referenceDimensionId, visitId, datasetId, brameTorId, factId, order, extraId, dimensionId, dimensionMetaId)
  }

  /**
   * Binds one placeholder per id; callers keep the list within SQLite's variable limit.
   */
  public fun <T : Any> getById(id: Collection<String>, mapper: ExtraWithDimensionMapper<T>): Query<T> = ExtraQuery(null, arrayOf("Extra", "ExtraDimension"), "getById", """
  |SELECT Extra.*, ExtraDimension.* FROM Extra
  |LEFT JOIN ExtraDimension ON ExtraDimension.extraId = Extra.id
  |WHERE Extra.id IN ${createArguments(id.size)}
  """.trimMargin(), id.size, {
      // Placeholders are bound from index 0 in the collection's iteration order; their number
      // equals id.size, which was also passed as the parameter count above. The lambda names its
      // value id_ because the parameter name id is shadowed.
      id.forEachIndexed { index, id_ -> bindString(index, id_) }
    }) { cursor -> readExtraWithDimension(cursor, mapper) }

  /**
   * An extra whose factId is null never matches the IN list. No isDeleted filter is applied, so
   * extras flagged by markDeleted are still returned.
   */
  public fun getFactExtras(factId: Collection<String>): Query<FactExtras> = getFactExtras(factId) { id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, filename, url, comment, state, isCreatedLocally, isDeleted, isUploaded, historyId, referenceDimensionId, visitId, datasetId, brameTorId, factId, order, extraId, dimensionId, dimensionMetaId ->
    FactExtras(id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, filename, url, comment, state, isCreatedLocally, isDeleted, isUploaded, historyId, referenceDimensionId, visitId, datasetId, brameTorId, factId, order, extraId, dimensionId, dimensionMetaId)
  }

  /**
   * The extras of these facts, one row per dimension.
   */
  public fun <T : Any> getFactExtras(factId: Collection<String>, mapper: ExtraWithDimensionMapper<T>): Query<T> = ExtraQuery(null, arrayOf("Extra", "ExtraDimension"), "getFactExtras", """
  |SELECT Extra.*, ExtraDimension.* FROM Extra
  |LEFT JOIN ExtraDimension ON ExtraDimension.extraId = Extra.id
  |WHERE Extra.factId IN ${createArguments(factId.size)}
  """.trimMargin(), factId.size, {
      // Binding starts at index 0, one string per fact id, matching the factId.size placeholders
      // produced by createArguments.
      factId.forEachIndexed { index, factId_ -> bindString(index, factId_) }
    }) { cursor -> readExtraWithDimension(cursor, mapper) }

  /**
   * Returns rows only after prepareForSync or prepareForTrialSync has moved extras into
   * 'preparing_for_sync'. Before that, or after markSynced, the result is empty.
   */
  public fun getForSync(): Query<FactExtras> = getForSync() { id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, filename, url, comment, state, isCreatedLocally, isDeleted, isUploaded, historyId, referenceDimensionId, visitId, datasetId, brameTorId, factId, order, extraId, dimensionId, dimensionMetaId ->
    FactExtras(id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, filename, url, comment, state, isCreatedLocally, isDeleted, isUploaded, historyId, referenceDimensionId, visitId, datasetId, brameTorId, factId, order, extraId, dimensionId, dimensionMetaId)
  }

  /**
   * Every extra, one row per dimension (LEFT JOIN, so an extra without dimensions comes once).
   */
  public fun selectAll(): Query<FactExtras> = ExtraQuery(-1583622917, arrayOf("Extra", "ExtraDimension"), "selectAll", """
  |SELECT Extra.*, ExtraDimension.* FROM Extra
  |LEFT JOIN ExtraDimension ON ExtraDimension.extraId = Extra.id
  """.trimMargin(), 0, {}) { cursor -> readExtraWithDimension(cursor) { id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, filename, url, comment, state, isCreatedLocally, isDeleted, isUploaded, historyId, referenceDimensionId, visitId, datasetId, brameTorId, factId, order, extraId, dimensionId, dimensionMetaId ->
    FactExtras(id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, filename, url, comment, state, isCreatedLocally, isDeleted, isUploaded, historyId, referenceDimensionId, visitId, datasetId, brameTorId, factId, order, extraId, dimensionId, dimensionMetaId)
  } }

  /**
   * The batch that prepareForSync moved to 'preparing_for_sync'.
   */
  public fun <T : Any> getForSync(mapper: ExtraWithDimensionMapper<T>): Query<T> = ExtraQuery(-1906392411, arrayOf("Extra", "ExtraDimension"), "getForSync", """
  |SELECT Extra.*, ExtraDimension.* FROM Extra
  |LEFT JOIN ExtraDimension ON ExtraDimension.extraId = Extra.id
  |WHERE state = 'preparing_for_sync'
  """.trimMargin(), 0, {}) { cursor -> readExtraWithDimension(cursor, mapper) }

  /**
   * The inner JOIN on Dataset drops any extra whose datasetId has no Dataset row, so such an extra
   * is never part of a trial batch even if its state is 'preparing_for_sync'.
   */
  public fun getForTrialSync(trialId: Int): Query<FactExtras> = getForTrialSync(trialId) { id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, filename, url, comment, state, isCreatedLocally, isDeleted, isUploaded, historyId, referenceDimensionId, visitId, datasetId, brameTorId, factId, order, extraId, dimensionId, dimensionMetaId ->
    FactExtras(id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, filename, url, comment, state, isCreatedLocally, isDeleted, isUploaded, historyId, referenceDimensionId, visitId, datasetId, brameTorId, factId, order, extraId, dimensionId, dimensionMetaId)
  }

  /**
   * Like getForSync, limited to the datasets of one trial.
   */
  public fun <T : Any> getForTrialSync(trialId: Int, mapper: ExtraWithDimensionMapper<T>): Query<T> = ExtraQuery(-1311546235, arrayOf("Extra", "ExtraDimension", "Dataset"), "getForTrialSync", """
  |SELECT Extra.*, ExtraDimension.* FROM Extra
  |JOIN Dataset ON Dataset.id = Extra.datasetId
  |LEFT JOIN ExtraDimension ON ExtraDimension.extraId = Extra.id
  |WHERE state = 'preparing_for_sync' AND Dataset.trialId = ?
  """.trimMargin(), 1, {
      // The value is compared with Dataset.trialId, so it goes through the Dataset adapter rather
      // than an Extra one.
      bindLong(0, DatasetAdapter.trialIdAdapter.encode(trialId))
    }) { cursor -> readExtraWithDimension(cursor, mapper) }

  /**
   * Worked example with dimensions [a, b] and count 2. An extra with dimensions {a, b} has COUNT 2
   * and SUM 2, so it matches. An extra with {a, b, c} has COUNT 3, so it fails. An extra with {a,
   * c} has COUNT 2 but SUM 1, so it fails. Because the outer JOIN is inner, an extra with no
   * dimension rows never matches. Each matching extra comes back once per dimension.
   */
  public fun findExactMatches(datasetId: Int, count: Long, dimensions: Collection<String>): Query<FactExtras> = findExactMatches(datasetId, count, dimensions) { id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, filename, url, comment, state, isCreatedLocally, isDeleted, isUploaded, historyId, referenceDimensionId, visitId, datasetId, brameTorId, factId, order, extraId, dimensionId, dimensionMetaId ->
    FactExtras(id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, filename, url, comment, state, isCreatedLocally, isDeleted, isUploaded, historyId, referenceDimensionId, visitId, datasetId, brameTorId, factId, order, extraId, dimensionId, dimensionMetaId)
  }

  /**
   * Extras of the dataset whose dimension ids are exactly the given ones: count dimension rows, all
   * of them in the list.
   */
  public fun <T : Any> findExactMatches(datasetId: Int, count: Long, dimensions: Collection<String>, mapper: ExtraWithDimensionMapper<T>): Query<T> = ExtraQuery(null, arrayOf("Extra", "ExtraDimension"), "findExactMatches", """
  |SELECT Extra.*, ExtraDimension.* FROM Extra
  |JOIN ExtraDimension ON ExtraDimension.extraId = Extra.id
  |WHERE Extra.datasetId = ? AND Extra.isDeleted = 0 AND Extra.id IN (
  |    SELECT extraId FROM ExtraDimension GROUP BY extraId
  |    HAVING COUNT(*) = ? AND SUM(dimensionId IN ${createArguments(dimensions.size)}) = COUNT(*)
  |)
  """.trimMargin(), 2 + dimensions.size, {
      // Placeholder 0 is Extra.datasetId, the first ? in the SQL, so it is encoded with the Extra
      // table's datasetId adapter.
      bindLong(0, ExtraAdapter.datasetIdAdapter.encode(datasetId))
      // Placeholder 1 is the HAVING COUNT(*) = ? value. It is bound as given, with no adapter, and
      // is not derived from the dimensions list.
      bindLong(1, count)
      // Dimension ids start at index 2, after datasetId and count, which matches the parameter
      // total of 2 + dimensions.size.
      dimensions.forEachIndexed { index, dimensions_ -> bindString(index + 2, dimensions_) }
    }) { cursor -> readExtraWithDimension(cursor, mapper) }

  /**
   * EXISTS always yields exactly one row holding 0 or 1, so column 0 is never null.
   */
  public fun hasPendingSync(): Query<Boolean> = Query(-1633594853, arrayOf("Extra"), driver,
      "Extra.sq", "hasPendingSync",
      "SELECT EXISTS (SELECT 1 FROM Extra WHERE state != 'synced')") { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * True when an extra older than timestamp is still waiting to be synced. The comparison is on
   * the encoded text.
   */
  public fun findExactMatchesDate(timestamp: Instant): Query<Boolean> = ExtraQuery(-734129802,
      arrayOf("Extra"), "findExactMatchesDate",
      "SELECT EXISTS (SELECT 1 FROM Extra WHERE state != 'synced' AND timestamp < ?)", 1, {
    // The bound value goes through the same adapter that writes the timestamp column, so both
    // sides of the < comparison use one encoding.
    bindString(0, ExtraAdapter.timestampAdapter.encode(timestamp))
  }) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Returns ids for every extra with this visitId, including ones flagged deleted. Extras whose
   * visitId is null never match. The single column is read with !! because Extra.id is non-null in
   * the row type.
   */
  public fun getAllExtraIdsInVisit(visitId: String): Query<String> = ExtraQuery(1890452411,
      arrayOf("Extra"), "getAllExtraIdsInVisit", "SELECT id FROM Extra WHERE visitId = ?", 1, {
    // visitId is stored as plain text, so it is bound without an adapter.
    bindString(0, visitId)
  }) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Extras of the trial's datasets that are linked to a fact.
   */
  public fun getFactAndBrameTorIdOfExtrasInTrial(trialId: Int): Query<GetFactAndBrameTorIdOfExtrasInTrial> =
      ExtraQuery(-2140117353, arrayOf("Extra", "Dataset"), "getFactAndBrameTorIdOfExtrasInTrial", """
  |SELECT Extra.factId, Extra.brameTorId FROM Extra
  |JOIN Dataset ON Dataset.id = Extra.datasetId
  |WHERE Dataset.trialId = ? AND Extra.factId IS NOT NULL
  """.trimMargin(), 1, {
    // trialId is encoded through the Dataset adapter because it is compared with Dataset.trialId.
    // The WHERE clause guarantees a non-null factId for the getString(0)!! in the mapper, while
    // brameTorId may still be null and is decoded only when present.
    bindLong(0, DatasetAdapter.trialIdAdapter.encode(trialId))
  }) { cursor ->
    GetFactAndBrameTorIdOfExtrasInTrial(cursor.getString(0)!!,
        cursor.getLong(1)?.let { ExtraAdapter.brameTorIdAdapter.decode(it) })
  }

  /**
   * Files of extras that are not uploaded yet.
   */
  public fun getFilesToUpload(): Query<FilesToUpload> = ExtraQuery(-506813744, arrayOf("Extra"),
      "getFilesToUpload", """
  |SELECT id, filename FROM Extra
  |WHERE filename IS NOT NULL AND isUploaded = 0 AND isDeleted = 0
  """.trimMargin(), 0, {}) { cursor ->
    FilesToUpload(cursor.getString(0)!!, cursor.getString(1)!!)
  }

  /**
   * Works like getFilesToUpload but also joins Dataset to keep only the extras of one trial. The
   * filename IS NOT NULL condition is what the mapper's getString(1)!! relies on.
   */
  public fun getTrialFilesToUpload(trialId: Int): Query<GetFilesToUploadForTrial> = ExtraQuery(
      1052862379, arrayOf("Extra", "Dataset"), "getTrialFilesToUpload", """
  |SELECT Extra.id, Extra.filename FROM Extra
  |JOIN Dataset ON Dataset.id = Extra.datasetId
  |WHERE Extra.filename IS NOT NULL AND Extra.isUploaded = 0 AND Extra.isDeleted = 0 AND Dataset.trialId = ?
  """.trimMargin(), 1, {
    // This binds Dataset.trialId, so it uses the Dataset adapter; there is one placeholder, at
    // index 0.
    bindLong(0, DatasetAdapter.trialIdAdapter.encode(trialId))
  }) { cursor ->
    GetFilesToUploadForTrial(cursor.getString(0)!!, cursor.getString(1)!!)
  }

  /**
   * Writes the whole row; an extra with the same id is deleted and replaced.
   */
  public fun insertOrReplace(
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
    historyId: String,
    referenceDimensionId: String?,
    visitId: String?,
    datasetId: Int,
    brameTorId: Int?,
    factId: String?,
  ) {
    // The 23 placeholders follow the column list in order, and each bind index below must match
    // its position. The fixed identifier lets the driver reuse the prepared statement.
    driver.execute(1553094230, """
        |INSERT OR REPLACE INTO Extra (id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, filename, url, comment, state, isCreatedLocally, isDeleted, isUploaded, historyId, referenceDimensionId, visitId, datasetId, brameTorId, factId)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 23) {
      bindString(0, id)
      // Both timestamps are encoded to text with the same adapters that readExtra decodes with, so
      // a value read back equals the value written.
      bindString(1, ExtraAdapter.timestampAdapter.encode(timestamp))
      bindString(2, ExtraAdapter.createdTimestampAdapter.encode(createdTimestamp))
      // bindDouble accepts null, so a missing location value is stored as SQL NULL. readExtra
      // returns it as null.
      bindDouble(3, latitude)
      bindDouble(4, longitude)
      bindDouble(5, altitude)
      bindDouble(6, horizontalAccuracy)
      bindDouble(7, verticalAccuracy)
      // The adapter is called only for a non-null value. Otherwise null is bound, and readExtra
      // likewise decodes only a non-null string.
      bindString(8, locationValidUntil?.let { ExtraAdapter.locationValidUntilAdapter.encode(it) })
      bindString(9, updatedAttributes?.let { ExtraAdapter.updatedAttributesAdapter.encode(it) })
      bindString(10, filename)
      bindString(11, url)
      bindString(12, comment)
      // The SQL in this class compares state with the literals 'synced' and 'preparing_for_sync',
      // so the adapter must encode those SyncState values as exactly those strings.
      bindString(13, ExtraAdapter.stateAdapter.encode(state))
      // These three flags are later filtered with "= 0" (isDeleted, isUploaded), so they must be
      // stored as integers, which is how SQLDelight's boolean binding writes them.
      bindBoolean(14, isCreatedLocally)
      bindBoolean(15, isDeleted)
      bindBoolean(16, isUploaded)
      bindString(17, historyId)
      bindString(18, referenceDimensionId)
      bindString(19, visitId)
      // datasetId is non-null and always encoded, whereas brameTorId at index 21 goes through the
      // adapter only when it is present.
      bindLong(20, ExtraAdapter.datasetIdAdapter.encode(datasetId))
      bindLong(21, brameTorId?.let { ExtraAdapter.brameTorIdAdapter.encode(it) })
      bindString(22, factId)
    }
    // Listeners are notified only after the statement has run, so re-running queries see the new
    // row.
    notifyQueries(1553094230) { emit ->
      emit("Extra")
    }
  }

  /**
   * Overwrites every column of the extra with this id; nothing happens when there is none.
   */
  public fun updateExtra(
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
    historyId: String,
    referenceDimensionId: String?,
    visitId: String?,
    datasetId: Int,
    brameTorId: Int?,
    factId: String?,
  ) {
    // The SET placeholders come first and the WHERE id placeholder last, so id is bound at index
    // 22, not 0 as in insertOrReplace. If no row has this id, nothing changes.
    driver.execute(-1283914474, """
        |UPDATE Extra SET
        |timestamp = ?,
        |createdTimestamp = ?,
        |latitude = ?,
        |longitude = ?,
        |altitude = ?,
        |horizontalAccuracy = ?,
        |verticalAccuracy = ?,
        |locationValidUntil = ?,
        |updatedAttributes = ?,
        |filename = ?,
        |url = ?,
        |comment = ?,
        |state = ?,
        |isCreatedLocally = ?,
        |isDeleted = ?,
        |isUploaded = ?,
        |historyId = ?,
        |referenceDimensionId = ?,
        |visitId = ?,
        |datasetId = ?,
        |brameTorId = ?,
        |factId = ?
        |WHERE id = ?
        """.trimMargin(), 23) {
      // Every index here is one lower than in insertOrReplace for the same column, because id
      // moved from the first position to the last.
      bindString(0, ExtraAdapter.timestampAdapter.encode(timestamp))
      bindString(1, ExtraAdapter.createdTimestampAdapter.encode(createdTimestamp))
      bindDouble(2, latitude)
      bindDouble(3, longitude)
      bindDouble(4, altitude)
      bindDouble(5, horizontalAccuracy)
      bindDouble(6, verticalAccuracy)
      bindString(7, locationValidUntil?.let { ExtraAdapter.locationValidUntilAdapter.encode(it) })
      bindString(8, updatedAttributes?.let { ExtraAdapter.updatedAttributesAdapter.encode(it) })
      bindString(9, filename)
      bindString(10, url)
      bindString(11, comment)
      bindString(12, ExtraAdapter.stateAdapter.encode(state))
      bindBoolean(13, isCreatedLocally)
      bindBoolean(14, isDeleted)
      bindBoolean(15, isUploaded)
      bindString(16, historyId)
      bindString(17, referenceDimensionId)
      bindString(18, visitId)
      bindLong(19, ExtraAdapter.datasetIdAdapter.encode(datasetId))
      bindLong(20, brameTorId?.let { ExtraAdapter.brameTorIdAdapter.encode(it) })
      bindString(21, factId)
      // id fills the WHERE placeholder, the last of the 23.
      bindString(22, id)
    }
    // Listeners are notified even when no row matched the id.
    notifyQueries(-1283914474) { emit ->
      emit("Extra")
    }
  }

  /**
   * Flags the extra deleted on the device only: its state stays, so no deletion goes out with the
   * next sync, whose answer brings the extra back.
   */
  public fun markDeleted(id: String) {
    // After this, queries that filter isDeleted = 0 (getQueue, getFilesToDownload,
    // getFilesToUpload, findExactMatches) drop the extra. getQueueEntries, getById, getFactExtras
    // and getAllExtraIdsInVisit still return it.
    driver.execute(-1035472958, """
    |UPDATE Extra SET isDeleted = 1 WHERE id = ?
    """.trimMargin(), 1) {
      bindString(0, id)
    }
    notifyQueries(-1035472958) { emit ->
      emit("Extra")
    }
  }

  /**
   * Removes the row itself; its ExtraDimension rows are removed through ExtraDimensionQueries.
   */
  public fun deleteExtra(id: String) {
    // An unknown id deletes nothing.
    driver.execute(-1924532151, """
    |DELETE FROM Extra WHERE id = ?
    """.trimMargin(), 1) {
      bindString(0, id)
    }
    // Only "Extra" is notified. ExtraDimension rows left for this id do not show up in this
    // class's joins, because every join starts from Extra.
    notifyQueries(-1924532151) { emit ->
      emit("Extra")
    }
  }

  /**
   * Clears every extra, pending ones included.
   */
  public fun deleteAll() {
    // No placeholders, so the parameter count is 0. ExtraDimension rows are not touched here.
    driver.execute(1299931101, """DELETE FROM Extra""", 0)
    notifyQueries(1299931101) { emit ->
      emit("Extra")
    }
  }

  /**
   * Moves every unsynced extra into the batch that getForSync reads and markSynced clears.
   */
  public fun prepareForSync() {
    // Rows already in 'preparing_for_sync' also match state != 'synced' and keep that state. A
    // batch that was never marked synced therefore stays in, together with rows changed since, and
    // goes out in the next getForSync.
    driver.execute(-1573101707, """UPDATE Extra SET state = 'preparing_for_sync' WHERE state != 'synced'""", 0)
    notifyQueries(-1573101707) { emit ->
      emit("Extra")
    }
  }

  /**
   * Only the batch moved by prepareForSync; extras changed since stay pending.
   */
  public fun markSynced() {
    driver.execute(1786046866, """UPDATE Extra SET state = 'synced' WHERE state = 'preparing_for_sync'""", 0)
    notifyQueries(1786046866) { emit ->
      emit("Extra")
    }
  }

  /**
   * prepareForSync limited to the datasets of one trial.
   */
  public fun prepareForTrialSync(trialId: Int) {
    // The CTE collects the trial's dataset ids, and the UPDATE touches only extras whose datasetId
    // is among them. The single placeholder sits in the CTE.
    driver.execute(-1014004781, """
    |WITH TrialDatasets AS (SELECT id FROM Dataset WHERE trialId = ?)
    |UPDATE Extra SET state = 'preparing_for_sync' WHERE state != 'synced' AND datasetId IN TrialDatasets
    """.trimMargin(), 1) {
      // The trial id is compared with Dataset.trialId, so the Dataset adapter encodes it.
      bindLong(0, DatasetAdapter.trialIdAdapter.encode(trialId))
    }
    notifyQueries(-1014004781) { emit ->
      emit("Extra")
    }
  }

  /**
   * markSynced limited to the datasets of one trial.
   */
  public fun markSyncedForTrial(trialId: Int) {
    // This is the counterpart of prepareForTrialSync, with the same CTE. Only rows in
    // 'preparing_for_sync' that belong to the trial's datasets become 'synced'; batches of other
    // trials keep their state.
    driver.execute(-1436405777, """
    |WITH TrialDatasets AS (SELECT id FROM Dataset WHERE trialId = ?)
    |UPDATE Extra SET state = 'synced' WHERE state = 'preparing_for_sync' AND datasetId IN TrialDatasets
    """.trimMargin(), 1) {
      // There is one placeholder, inside the CTE, and it is encoded as a Dataset trialId.
      bindLong(0, DatasetAdapter.trialIdAdapter.encode(trialId))
    }
    notifyQueries(-1436405777) { emit ->
      emit("Extra")
    }
  }

  /**
   * One query over the given tables; identifier is null for SQL whose IN list length varies, so
   * the driver does not cache the statement.
   */
  private inner class ExtraQuery<out T : Any>(
    private val identifier: Int?,
    private val tables: Array<String>,
    private val label: String,
    private val sql: String,
    private val parameters: Int,
    private val binder: SqlPreparedStatement.() -> Unit,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The listener is registered on every table in tables. A joined query therefore re-runs when
     * any of them, for example ExtraDimension or Dataset, is notified.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener(*tables, listener = listener)
    }

    /**
     * This must list the same tables as addListener, or the listener stays registered on some of
     * them.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(*tables, listener = listener)
    }

    /**
     * Each run passes the stored binder and parameter count to the driver. The count must equal
     * the number of ? in sql, including the placeholders that createArguments expands.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier, sql, mapper, parameters, binder)

    /**
     * The label gives values such as "Extra.sq:getById", naming the query and not its arguments.
     */
    override fun toString(): String = "Extra.sq:$label"
  }

  /** Reads one Extra row (columns in table order) and hands it to the mapper. */
  private fun <T : Any> readExtra(cursor: SqlCursor, mapper: ExtraMapper<T>): T {
    // Indices 0–22 follow the Extra column order. The joined queries select Extra.* first, so the
    // same indices hold there, and the ExtraDimension columns start at 23. The !! on non-null
    // columns throws if such a column holds NULL. Nullable columns are decoded only when present.
    return mapper(
      cursor.getString(0)!!,
      ExtraAdapter.timestampAdapter.decode(cursor.getString(1)!!),
      ExtraAdapter.createdTimestampAdapter.decode(cursor.getString(2)!!),
      cursor.getDouble(3),
      cursor.getDouble(4),
      cursor.getDouble(5),
      cursor.getDouble(6),
      cursor.getDouble(7),
      cursor.getString(8)?.let { ExtraAdapter.locationValidUntilAdapter.decode(it) },
      cursor.getString(9)?.let { ExtraAdapter.updatedAttributesAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      ExtraAdapter.stateAdapter.decode(cursor.getString(13)!!),
      cursor.getBoolean(14)!!,
      cursor.getBoolean(15)!!,
      cursor.getBoolean(16)!!,
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getString(19),
      ExtraAdapter.datasetIdAdapter.decode(cursor.getLong(20)!!),
      cursor.getLong(21)?.let { ExtraAdapter.brameTorIdAdapter.decode(it) },
      cursor.getString(22)
    )
  }

  /** Reads one Extra row with its ExtraDimension columns after it and hands it to the mapper. */
  private fun <T : Any> readExtraWithDimension(cursor: SqlCursor, mapper: ExtraWithDimensionMapper<T>): T =
    readExtra(cursor) { id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, filename, url, comment, state, isCreatedLocally, isDeleted, isUploaded, historyId, referenceDimensionId, visitId, datasetId, brameTorId, factId ->
      mapper(
      id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, locationValidUntil, updatedAttributes, filename, url, comment, state, isCreatedLocally, isDeleted, isUploaded, historyId, referenceDimensionId, visitId, datasetId, brameTorId, factId,
      cursor.getLong(23)?.let { ExtraDimensionAdapter.orderAdapter.decode(it) },
      cursor.getString(24),
      cursor.getString(25),
      cursor.getLong(26)?.let { ExtraDimensionAdapter.dimensionMetaIdAdapter.decode(it) }
    ) }

  /**
   * The history ids of every extra, for the v1 request's sync-back list (the other stores' getAllHistoryIds).
   */
  public fun getAllHistoryIds(): Query<String> = Query(-1395406717, arrayOf("Extra"), driver, "Extra.sq", "getAllHistoryIds",
      "SELECT historyId FROM Extra WHERE historyId IS NOT NULL") { cursor ->
    cursor.getString(0)!!
  }
}

/**
 * Row mapper of the Extra queries: the table's 23 columns in CREATE TABLE order.
 */
public typealias ExtraMapper<T> = (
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
  historyId: String,
  referenceDimensionId: String?,
  visitId: String?,
  datasetId: Int,
  brameTorId: Int?,
  factId: String?,
) -> T

/**
 * Row mapper of the queries joining ExtraDimension: Extra's 23 columns, then ExtraDimension's four.
 */
public typealias ExtraWithDimensionMapper<T> = (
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
  historyId: String,
  referenceDimensionId: String?,
  visitId: String?,
  datasetId: Int,
  brameTorId: Int?,
  factId: String?,
  order: Int?,
  extraId: String?,
  dimensionId: String?,
  dimensionMetaId: Int?,
) -> T
