/*
 * Reads and writes the MeasurementType table through a SQLDelight driver. selectAll builds a
 * MeasurementTypeModel from each row, decoding the id with the adapter, and every write method
 * notifies MeasurementType listeners after it runs. deleteByTrialIds checks BrameTor and Dataset
 * to pick which rows survive and encodes its bind values with the Dataset trialId adapter. upsert
 * is an update followed by an insert, both inside one transaction.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class MeasurementTypeQueries(
  driver: SqlDriver,
  private val MeasurementTypeAdapter: CropIdAdapterHolder,
  private val DatasetAdapter: Dataset2.DatasetAdapters,
) : TransacterImpl(driver) {
  /** Every measurement type. */
  public fun selectAll(): Query<app.models.MeasurementTypeModel> = Query(-1_358_112_401,
      arrayOf("MeasurementType"), driver, "MeasurementType.sq", "selectAll",
      "SELECT id, name, isRating FROM MeasurementType") { cursor ->
    app.models.MeasurementTypeModel(
      MeasurementTypeAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!,
      cursor.getBoolean(2)!!,
    )
  }

  /**
   * Clears the table and notifies watchers of MeasurementType.
   */
  public fun deleteAll() {
    driver.execute(
      identifier = 836_829_677,
      sql = "DELETE FROM MeasurementType",
      parameters = 0,
    )

    notifyQueries(836_829_677) { emit ->
      emit.invoke("MeasurementType")
    }
  }

  /**
   * Deletes every type that has no BrameTor in a dataset of the given trials, including
   * types used only by other trials.
   */
  public fun deleteByTrialIds(trialId: Collection<Int>) {
    // Builds the placeholder group for the IN clause, one question mark per id, so three ids give
    // three placeholders.
    val trialIdQuery = createArguments(trialId.size)

    // The identifier is null because the SQL text changes with the number of ids, so no prepared
    // statement is cached for it.
    driver.execute(
      identifier = null,
      sql = """
        |DELETE FROM MeasurementType
        |WHERE NOT EXISTS (
        |    SELECT 1 FROM BrameTor
        |    WHERE BrameTor.measurementTypeId = MeasurementType.id
        |    AND datasetId IN (SELECT id FROM Dataset WHERE trialId IN $trialIdQuery)
        |)
        """.trimMargin(),
      parameters = trialId.size,
    ) {
      // Each id is bound at its position in the collection's iteration order, filling the
      // placeholders left to right.
      trialId.forEachIndexed { index, trialId_ ->
        bindLong(index, DatasetAdapter.trialIdAdapter.encode(trialId_))
      }
    }
    notifyQueries(-1_929_207_301) { emit ->
      emit.invoke("MeasurementType")
    }
  }

  public fun upsert(
    name: String,
    isRating: Boolean,
    id: Int,
  ) {
    // This relies on id being unique. If the row exists, UPDATE changes it and INSERT OR IGNORE
    // hits the conflict and is skipped; if not, UPDATE touches zero rows and the insert adds it.
    // For example, upsert("Height", false, 5) with no id 5 ends with the row (5, Height, false).
    transaction {
      driver.execute(
        identifier = 580_353_875,
        sql = """
            |UPDATE MeasurementType SET
            |    name = ?,
            |    isRating = ?
            |WHERE id = ?
            """.trimMargin(),
        parameters = 3,
      ) {
        bindString(0, name)
        bindBoolean(1, isRating)
        bindLong(2, MeasurementTypeAdapter.idAdapter.encode(id))
      }
      driver.execute(
        identifier = 580_353_876,
        sql = """
            |INSERT OR IGNORE INTO MeasurementType (
            |    id,
            |    name,
            |    isRating
            |) VALUES (?, ?, ?)
            """.trimMargin(),
        parameters = 3,
      ) {
        bindLong(0, MeasurementTypeAdapter.idAdapter.encode(id))
        bindString(1, name)
        bindBoolean(2, isRating)
      }
    }

    notifyQueries(63_173_666) { emit ->
      emit.invoke("MeasurementType")
    }
  }
}
