/*
 * Writes rows of the FactLogMeasurement table through a SQLDelight driver, turning Kotlin values
 * into column values with the adapters passed to the constructor. Each write method runs its SQL
 * first and then calls notifyQueries with the table name, so queries watching FactLogMeasurement
 * run again. copyToNewFactLog runs its two inserts inside one transaction and notifies once, after
 * that block ends.
 */
package app.trial3

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver
import app.models.MeasurementType2

public class FactLogMeasurementQueries(
  driver: SqlDriver,
  private val FactLogMeasurementAdapter: MeasurementAdapters2,
) : TransacterImpl(driver) {
  /**
   * Removes every measurement of one fact log; if no row matches, nothing is deleted and no error
   * is raised.
   */
  public fun deleteByFactLogId(factLogId: String) {
    driver.execute(
      identifier = 1_857_221_229,
      sql = "DELETE FROM FactLogMeasurement WHERE factLogId = ?",
      parameters = 1,
    ) {
      bindString(0, factLogId)
    }

    // The notification reuses the statement's identifier and names only this table.
    notifyQueries(1_857_221_229) { emit ->
      emit.invoke("FactLogMeasurement")
    }
  }

  public fun deleteAll() {
    driver.execute(
      identifier = -767_570_935,
      sql = "DELETE FROM FactLogMeasurement",
      parameters = 0,
    )

    notifyQueries(-767_570_935) { emit ->
      emit.invoke("FactLogMeasurement")
    }
  }

  // Copies all measurements of the previous fact log to the new one; the given measurement gets the new value.
  public fun copyToNewFactLog(
    newFactLogId: String,
    previousFactLogId: String,
    brameTorId: Int,
    value: String,
  ) {
    // Both inserts share one transaction, so if the second one throws, the rows from the first are
    // rolled back too.
    transaction {
      // Copies every row of the previous fact log except the one for brameTorId, keeping
      // its old value.
      driver.execute(
        identifier = -1_777_203_200,
        sql = """
            |INSERT INTO FactLogMeasurement (
            |    type,
            |    `order`,
            |    value,
            |    url,
            |    factLogId,
            |    brameTorId,
            |    unitId
            |) SELECT
            |    type,
            |    `order`,
            |    value,
            |    url,
            |    ?,
            |    brameTorId,
            |    unitId
            |    FROM FactLogMeasurement WHERE factLogId = ? AND brameTorId != ?
            """.trimMargin(),
        parameters = 3,
      ) {
        bindString(0, newFactLogId)
        bindString(1, previousFactLogId)
        // brameTorId is encoded to a Long with the same adapter that insertOrReplace uses, so the
        // comparison matches stored values.
        bindLong(2, FactLogMeasurementAdapter.brameTorIdAdapter.encode(brameTorId))
      }
      // Copies only the row for brameTorId, with its value replaced. If the previous fact
      // log has no such row, this inserts nothing and the new value is not stored.
      driver.execute(
        identifier = -1_777_203_199,
        sql = """
            |INSERT INTO FactLogMeasurement (
            |    type,
            |    `order`,
            |    value,
            |    url,
            |    factLogId,
            |    brameTorId,
            |    unitId
            |) SELECT
            |    type,
            |    `order`,
            |    ?,
            |    url,
            |    ?,
            |    brameTorId,
            |    unitId
            |    FROM FactLogMeasurement WHERE factLogId = ? AND brameTorId = ?
            """.trimMargin(),
        parameters = 4,
      ) {
        bindString(0, value)
        bindString(1, newFactLogId)
        bindString(2, previousFactLogId)
        bindLong(3, FactLogMeasurementAdapter.brameTorIdAdapter.encode(brameTorId))
      }
    }

    // This identifier differs from those of the two inserts because it stands for the whole copy
    // operation.
    notifyQueries(-1_213_021_169) { emit ->
      emit.invoke("FactLogMeasurement")
    }
  }

  /**
   * With OR REPLACE, SQLite deletes any existing row that conflicts on a unique constraint and
   * then inserts this one.
   */
  public fun insertOrReplace(
    type: MeasurementType2,
    `order`: Int,
    value: String,
    url: String?,
    factLogId: String,
    brameTorId: Int,
    unitId: Int?,
  ) {
    driver.execute(
      identifier = 1_993_793_131,
      sql = """
        |INSERT OR REPLACE INTO FactLogMeasurement (
        |    type,
        |    `order`,
        |    value,
        |    url,
        |    factLogId,
        |    brameTorId,
        |    unitId
        |) VALUES (
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?
        |    )
        """.trimMargin(),
      parameters = 7,
    ) {
      bindString(0, FactLogMeasurementAdapter.typeAdapter.encode(type))
      bindLong(1, FactLogMeasurementAdapter.orderAdapter.encode(`order`))
      bindString(2, value)
      // A null url is bound as SQL NULL.
      bindString(3, url)
      bindString(4, factLogId)
      bindLong(5, FactLogMeasurementAdapter.brameTorIdAdapter.encode(brameTorId))
      // A null unitId skips the adapter and binds NULL; only non-null ids are encoded.
      bindLong(6, unitId?.let { FactLogMeasurementAdapter.unitIdAdapter.encode(it) })
    }

    notifyQueries(1_993_793_131) { emit ->
      emit.invoke("FactLogMeasurement")
    }
  }
}
