/*
 * Reads, clears and inserts rows of the CropVariety table through a SQLDelight driver. Each write
 * notifies listeners registered on that table, so live selectAll queries re-run.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class CropVarietyQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /** Every crop and variety pair. */
  public fun selectAll(): Query<app.models.CropVarietyModel> = Query(-569663446, arrayOf("CropVariety"),
      driver, "CropVariety.sq", "selectAll", """SELECT cropId, varietyId FROM CropVariety""") { cursor ->
    app.models.CropVarietyModel(cursor.getString(0)!!, cursor.getString(1)!!)
  }

  public fun deleteAll() {
    driver.execute(-569663445, """DELETE FROM CropVariety""", 0)
    notifyQueries(-569663445) { emit ->
      emit("CropVariety")
    }
  }

  public fun insertCropVariety(varietyId: String, cropId: String) {
    driver.execute(728903332, """
        |INSERT INTO CropVariety (
        |    varietyId,
        |    cropId
        |) VALUES (?, ?)
        """.trimMargin(), 2) {
          // Bind positions follow the INSERT column list, so varietyId is bound first even though
          // cropId is the second parameter.
          bindString(0, varietyId)
          bindString(1, cropId)
        }
    notifyQueries(728903332) { emit ->
      emit("CropVariety")
    }
  }
}
