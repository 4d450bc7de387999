/*
 * Wraps the SQL for the MeasurementChoice table on a SqlDriver: clearing it, pruning choices whose
 * measurement type no BrameTor in the given trials uses, reading all rows or the downloadable
 * files, and upserting one row. Every write notifies listeners of the MeasurementChoice table, so
 * Query objects built here on that table re-run after the change. Int ids and measurement type ids
 * pass through the MeasurementChoice adapter to Long columns, while trial ids use the dataset
 * adapter. The upsert runs its two statements inside one transaction.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import app.files.GetFilesToDownload

/**
 * Only the trialIdAdapter of DatasetAdapter is used, for binding trial ids in deleteUnused.
 */
class MeasurementChoiceQueries(
  driver: SqlDriver,
  private val MeasurementChoiceAdapter: MeasurementIdAdapters,
  private val DatasetAdapter: Dataset2.DatasetAdapters
) : TransacterImpl(
  driver
) {
  /**
   * Binds no parameters, so the statement is run with a parameter count of 0.
   */
  fun deleteAll() {
    driver.execute(-2_003_757_274, """DELETE FROM MeasurementChoice""", 0)
    notifyQueries(-2_003_757_274) { emit ->
      emit("MeasurementChoice")
    }
  }

  /**
   * Removes choices whose measurement type is not used by any BrameTor in a dataset of the
   * given trials. The placeholder list grows with the collection size, so the SQL text varies and
   * is executed with a null identifier instead of a fixed cached one.
   */
  fun deleteUnused(trialId: Collection<Int>) {
    // Builds one placeholder per trial id; with three ids the IN list gets three placeholders,
    // bound at indexes 0 to 2.
    val trialIdIndexes = createArguments(count = trialId.size)
    driver.execute(
      null, """
        |DELETE FROM MeasurementChoice
        |WHERE NOT EXISTS (
        |    SELECT 1 FROM BrameTor
        |    WHERE BrameTor.measurementTypeId = MeasurementChoice.measurementTypeId
        |    AND datasetId IN (SELECT id FROM Dataset WHERE trialId IN ${trialIdIndexes})
        |)
        """.trimMargin(), trialId.size
    ) {
      // Binds the ids in the collection's iteration order, which must match the placeholder
      // positions built above.
      bindTrialIds(this, trialId)
    }
    // Listeners are notified after the delete so queries on MeasurementChoice reload without the
    // pruned rows.
    notifyQueries(1_448_089_204) { emit ->
      emit("MeasurementChoice")
    }
  }

  /** Every measurement choice, deleted ones included. */
  fun selectAll(): Query<app.models.MeasurementChoiceModel> = Query(
    -1_822_775_661,
    arrayOf("MeasurementChoice"),
    driver,
    "MeasurementChoice.sq",
    "selectAll",
    "SELECT id, name, value, fileName, fileUrl, isDeleted, measurementTypeId FROM MeasurementChoice"
  ) { cursor ->
    app.models.MeasurementChoiceModel(
      MeasurementChoiceAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!,
      cursor.getDouble(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getBoolean(5)!!,
      MeasurementChoiceAdapter.measurementTypeIdAdapter.decode(cursor.getLong(6)!!)
    )
  }

  /**
   * Default mapper that wraps each file name and URL pair in a GetFilesToDownload.
   */
  fun getFilesToDownload(): Query<GetFilesToDownload> =
    getFilesToDownload { fileName, fileUrl ->
      GetFilesToDownload(fileName, fileUrl)
    }

  /**
   * The WHERE clause drops rows with a null file name or URL and deleted rows, which is why both
   * columns can be read with !! in the mapper.
   */
  fun <T : Any> getFilesToDownload(mapper: (String, String) -> T): Query<T> =
    Query(
      -1_822_775_660,
      arrayOf("MeasurementChoice"),
      driver,
      "MeasurementChoice.sq",
      "getFilesToDownload",
      "SELECT fileName, fileUrl FROM MeasurementChoice WHERE fileName IS NOT NULL AND fileUrl IS NOT NULL AND isDeleted = 0"
    ) { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!
      )
    }

  /**
   * Writes a choice whether or not its id is already stored: the UPDATE changes an existing row
   * with this id and affects nothing otherwise, and the INSERT OR IGNORE then adds the row, or is
   * skipped when the insert would break a constraint.
   */
  fun upsert(
    name: String,
    value: Double,
    fileName: String?,
    fileUrl: String?,
    isDeleted: Boolean,
    measurementTypeId: Int,
    id: Int
  ) {
    // Running both statements in one transaction keeps another writer from acting between the
    // update and the insert.
    transaction {
      driver.execute(627_269_370, """
        |UPDATE MeasurementChoice SET
        |    name = ?,
        |    value = ?,
        |    fileName = ?,
        |    fileUrl = ?,
        |    isDeleted = ?,
        |    measurementTypeId = ?
        |WHERE id = ?
        """.trimMargin(), 7) {
        // The id is bound last here because WHERE id = ? is the seventh placeholder.
        bindUpdate(this, name, value, fileName, fileUrl, isDeleted, measurementTypeId, id)
      }
      driver.execute(627_269_371, """
        |INSERT OR IGNORE INTO MeasurementChoice (
        |    id,
        |    name,
        |    value,
        |    fileName,
        |    fileUrl,
        |    isDeleted,
        |    measurementTypeId
        |) VALUES (
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?
        |)
        """.trimMargin(), 7) {
        // The insert lists id first, so this binder uses a different parameter order from the
        // update binder.
        bindInsert(this, id, name, value, fileName, fileUrl, isDeleted, measurementTypeId)
      }
    }
    // Notification runs after the transaction block, once both statements have been executed.
    notifyQueries(-8_285_815) { emit ->
      emit("MeasurementChoice")
    }
  }

  //region Statement binders
  private fun bindUpdate(
    statement: SqlPreparedStatement,
    name: String,
    value: Double,
    fileName: String?,
    fileUrl: String?,
    isDeleted: Boolean,
    measurementTypeId: Int,
    id: Int
  ) {
    // Indexes are zero-based and follow the SET order, name through measurementTypeId, then the
    // WHERE id.
    statement.bindString(0, name)
    statement.bindDouble(1, value)
    statement.bindString(2, fileName)
    statement.bindString(3, fileUrl)
    statement.bindBoolean(4, isDeleted)
    statement.bindLong(5, MeasurementChoiceAdapter.measurementTypeIdAdapter.encode(measurementTypeId))
    statement.bindLong(6, MeasurementChoiceAdapter.idAdapter.encode(id))
  }

  private fun bindInsert(
    statement: SqlPreparedStatement,
    id: Int,
    name: String,
    value: Double,
    fileName: String?,
    fileUrl: String?,
    isDeleted: Boolean,
    measurementTypeId: Int
  ) {
    // Int columns are encoded to Long through the adapter, while text, real and boolean values are
    // bound directly.
    statement.bindLong(0, MeasurementChoiceAdapter.idAdapter.encode(id))
    statement.bindString(1, name)
    statement.bindDouble(2, value)
    statement.bindString(3, fileName)
    statement.bindString(4, fileUrl)
    statement.bindBoolean(5, isDeleted)
    statement.bindLong(6, MeasurementChoiceAdapter.measurementTypeIdAdapter.encode(measurementTypeId))
  }

  private fun bindTrialIds(
    statement: SqlPreparedStatement,
    trialId: Collection<Int>
  ) {
    // The element index doubles as the placeholder index, so the first trial id fills the first
    // placeholder in the IN list.
    trialId.forEachIndexed { index, trialId ->
      statement.bindLong(index, DatasetAdapter.trialIdAdapter.encode(trialId))
    }
  }
  //endregion
}
