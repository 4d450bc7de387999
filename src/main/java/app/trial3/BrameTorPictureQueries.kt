/*
 * Runs reads, inserts and deletes on the BrameTorPicture table through the SqlDriver, and turns
 * each row into a BrameTorPicture2 or into a type the caller builds. Each read has a Mapped
 * variant that decodes the five columns by position and converts ids with the adapters; the plain
 * variant only passes a constructor to it. Queries whose SQL text depends on how many ids are
 * given rebuild that text on every run with createArguments. Every write calls notifyQueries with
 * BrameTorPicture, which wakes listeners that the query classes registered with the driver.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Queries on BrameTorPicture. Ids are decoded from the stored Long to Int through the
 * adapters.
 */
public class BrameTorPictureQueries(
  driver: SqlDriver,
  private val brameTorPictureAdapter: BrameTorPicture2.Adapters,
  private val datasetAdapter: Dataset2.DatasetAdapters,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 4, so SELECT * must yield id, description, fileName,
   * fileUrl, brameTorId in that order. A NULL in any of them throws at the !!.
   */
  public fun <RT : Any> getAllMapped(mapper: (
    id: Int,
    description: String,
    fileName: String,
    fileUrl: String,
    brameTorId: Int,
  ) -> RT): Query<RT> = Query(
    83013264,
    arrayOf("BrameTorPicture"),
    driver,
    "BrameTorPicture.sq",
    "get",
    "SELECT * FROM BrameTorPicture"
  ) { cursor ->
    mapper(
      brameTorPictureAdapter.idAdapter.decode(
        cursor.getLong(0)!!
      ),
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      brameTorPictureAdapter.brameTorIdAdapter.decode(
        cursor.getLong(4)!!
      )
    )
  }

  /**
   * Passes the five decoded values to BrameTorPicture2 in column order, so a change to the table's
   * columns must be matched in getAllMapped's positional reads.
   */
  public fun getAll(): Query<BrameTorPicture2> = getAllMapped {
    id, description, fileName, fileUrl, brameTorId ->
    BrameTorPicture2(
      id, description, fileName, fileUrl, brameTorId,
    )
  }

  /**
   * Keeps the id collection so that each execute builds the IN list again for the current number
   * of ids.
   */
  private inner class PicturesForMeasurementMetasQuery<out RT : Any>(
    public val brameTorIds: Collection<Int>,
    mapper: (SqlCursor) -> RT,
  ) : Query<RT>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // For three ids this gives a list of three placeholders, such as (?,?,?), which the SQL
      // below takes as it is.
      val placeholders = createArguments(brameTorIds.size)

      // Passes null as the identifier because the SQL text changes with the id count, so no single
      // statement id fits every call.
      return driver.executeQuery(null, """
      |SELECT * FROM BrameTorPicture
      |WHERE brameTorId IN $placeholders
      """.trimMargin(), mapper, brameTorIds.size) {
        // The bind index follows the collection's iteration order, which matches the placeholder
        // order; each Int id is encoded to the stored Long.
        brameTorIds.forEachIndexed { index, brameTorId ->
          bindLong(index, brameTorPictureAdapter.brameTorIdAdapter.encode(brameTorId))
        }
      }
    }

    /**
     * Only changes to BrameTorPicture re-run this query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("BrameTorPicture", listener = listener)
    }

    /**
     * Must name the same table as addListener, or the listener stays registered.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("BrameTorPicture", listener = listener)
    }

    override fun toString(): String = "BrameTorPicture.sq:getPicturesForMeasurementMetas"
  }

  /**
   * The lambda parameter is named brameTorId_ so it does not shadow the collection parameter
   * brameTorId.
   */
  public fun getPicturesForMeasurementMetas(brameTorId: Collection<Int>): Query<BrameTorPicture2> = getPicturesForMeasurementMetasMapped(brameTorId) {
    id, description, fileName, fileUrl, brameTorId_ ->
    BrameTorPicture2(
      id, description, fileName, fileUrl, brameTorId_,
    )
  }

  /**
   * Decodes each row in the same way as getAllMapped, so a NULL column throws at the !!.
   */
  public fun <RT : Any> getPicturesForMeasurementMetasMapped(brameTorId: Collection<Int>, mapper: (
    id: Int,
    description: String,
    fileName: String,
    fileUrl: String,
    brameTorId: Int,
  ) -> RT): Query<RT> = PicturesForMeasurementMetasQuery(brameTorId) { cursor ->
    mapper(
      brameTorPictureAdapter.idAdapter.decode(
        cursor.getLong(0)!!
      ),
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      brameTorPictureAdapter.brameTorIdAdapter.decode(
        cursor.getLong(4)!!
      )
    )
  }

  /**
   * Binds a single trial id, so the SQL text is fixed and can use a constant identifier.
   */
  private inner class PicturesForTrialQuery<out RT : Any>(
    public val trialId: Int,
    mapper: (SqlCursor) -> RT,
  ) : Query<RT>(mapper) {
    /**
     * Joins through BrameTor to Dataset, so a picture is returned only when both parent
     * rows exist.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1721670866, """
    |SELECT BrameTorPicture.* FROM BrameTorPicture
    |JOIN BrameTor ON BrameTor.id = BrameTorPicture.brameTorId
    |JOIN Dataset ON Dataset.id = BrameTor.datasetId
    |WHERE Dataset.trialId = ?
    """.trimMargin(), mapper, 1) {
      // Encodes with the Dataset adapter's trialIdAdapter because the bound value is compared with
      // Dataset.trialId, not with a picture column.
      bindLong(0, datasetAdapter.trialIdAdapter.encode(trialId))
    }

    /**
     * Listens on all three joined tables: adding or removing a BrameTor or Dataset row can change
     * which pictures the join returns.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("BrameTorPicture", "BrameTor", "Dataset", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("BrameTorPicture", "BrameTor", "Dataset", listener = listener)
    }

    override fun toString(): String = "BrameTorPicture.sq:getPicturesForTrial"
  }

  public fun getPicturesForTrial(trialId: Int): Query<BrameTorPicture2> = getPicturesForTrialMapped(trialId) {
    id, description, fileName, fileUrl, brameTorId ->
    BrameTorPicture2(
      id, description, fileName, fileUrl, brameTorId,
    )
  }

  public fun <RT : Any> getPicturesForTrialMapped(trialId: Int, mapper: (
    id: Int,
    description: String,
    fileName: String,
    fileUrl: String,
    brameTorId: Int,
  ) -> RT): Query<RT> = PicturesForTrialQuery(trialId) { cursor ->
    mapper(
      brameTorPictureAdapter.idAdapter.decode(
        cursor.getLong(0)!!
      ),
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      brameTorPictureAdapter.brameTorIdAdapter.decode(
        cursor.getLong(4)!!
      )
    )
  }

  /**
   * Inserts one row; the brameTorId is stored as given and is not checked here against BrameTor.
   */
  public fun insert(
    id: Int?,
    description: String,
    fileName: String,
    fileUrl: String,
    brameTorId: Int,
  ) {
    driver.execute(-787373761, """
        |INSERT INTO BrameTorPicture (
        |    id,
        |    description,
        |    fileName,
        |    fileUrl,
        |    brameTorId
        |) VALUES (
        |    ?, ?, ?, ?, ?
        |)
        """.trimMargin(), 5) {
          // A null id binds SQL NULL; any other id is encoded to Long through idAdapter.
          bindLong(0, id?.let { brameTorPictureAdapter.idAdapter.encode(it) })
          bindString(1, description)
          bindString(2, fileName)
          bindString(3, fileUrl)
          bindLong(4, brameTorPictureAdapter.brameTorIdAdapter.encode(brameTorId))
          }
    // Uses the same identifier as the statement above and emits BrameTorPicture, so every open
    // read on this table runs again.
    notifyQueries(-787373761) { emit ->
      emit("BrameTorPicture")
    }
  }

  public fun deleteAll() {
    // Has no parameters, so the count is 0 and no binder is given.
    driver.execute(-1809488976, """DELETE FROM BrameTorPicture""", 0)
    notifyQueries(-1809488976) { emit ->
      emit("BrameTorPicture")
    }
  }

  // Deletes the pictures that do not belong to any of the given trials.
  public fun deleteByTrial(trialId: Collection<Int>) {
    // The placeholder count equals the number of trial ids; the ids are bound in their iteration
    // order below.
    val placeholders = createArguments(trialId.size)
    driver.execute(null, """
        |DELETE FROM BrameTorPicture
        |WHERE brameTorId NOT IN (
        |    SELECT id FROM BrameTor WHERE datasetId IN (
        |        SELECT id FROM Dataset WHERE trialId IN $placeholders
        |    )
        |)
        """.trimMargin(), trialId.size) {
      // Example: with trialId {1}, a picture whose BrameTor belongs to a dataset of trial 2 is
      // deleted, and so is one whose brameTorId matches no BrameTor row.
      trialId.forEachIndexed { index, id_ ->
            bindLong(index, datasetAdapter.trialIdAdapter.encode(id_))
      }
    }
    // Only BrameTorPicture listeners are notified. BrameTor and Dataset are read
    // here, not changed.
    notifyQueries(1931476862) { emit ->
      emit("BrameTorPicture")
    }
  }

  /**
   * Deletes the pictures of the measurement metas of the given trials' datasets.
   */
  public fun deleteInTrials(trialId: Collection<Int>) {
    // Is the complement of deleteByTrial: only pictures reached through BrameTor and Dataset rows
    // of the given trials are deleted, and pictures of other trials stay.
    val placeholders = createArguments(trialId.size)
    driver.execute(null, """
        |DELETE FROM BrameTorPicture
        |WHERE brameTorId IN (
        |    SELECT id FROM BrameTor WHERE datasetId IN (
        |        SELECT id FROM Dataset WHERE trialId IN $placeholders
        |    )
        |)
        """.trimMargin(), trialId.size) {
      trialId.forEachIndexed { index, id_ ->
            bindLong(index, datasetAdapter.trialIdAdapter.encode(id_))
      }
    }
    // Its identifier differs from deleteByTrial's, and it notifies the same single table.
    notifyQueries(1931476863) { emit ->
      emit("BrameTorPicture")
    }
  }
}
