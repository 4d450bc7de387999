/*
 * Deletes and inserts rows of the ExtraDimension table: each method executes one SQL statement
 * through the driver, then notifies queries registered on that table under the same statement
 * identifier.
 */
package app.trial3

import app.cash.sqldelight.TransacterImpl

import app.cash.sqldelight.db.SqlDriver

public class ExtraDimensionQueries(
  driver: SqlDriver,
  private val extraDimensionAdapter: TreatmentFactorAdapters,
) : TransacterImpl(driver) {
  public fun deleteAll() {
    driver.execute(-717446153, """DELETE FROM ExtraDimension""", 0)
    notifyQueries(-717446153) {
      it.invoke("ExtraDimension")
    }
  }

  public fun deleteByExtraId(extraId: String) {
    // The final 1 is the placeholder count, matching the single bindString below.
    driver.execute(1502565022,
        """DELETE FROM ExtraDimension WHERE extraId = ?""", 1) {
          bindString(0, extraId)
        }
    notifyQueries(1502565022) {
      it.invoke("ExtraDimension")
    }
  }

  public fun insertExtra(
    `order`: Int,
    extraId: String,
    dimensionId: String,
    dimensionMetaId: Int,
  ) {
    driver.execute(-817324456, """
    |INSERT INTO ExtraDimension (
    |    `order`,
    |    extraId,
    |    dimensionId,
    |    dimensionMetaId
    |) VALUES (
    |    ?, ?, ?, ?
    |)
    """.trimMargin(), 4) {
      // Int columns become Long values through the adapters; bind indices start at zero and follow
      // the placeholder order.
      bindLong(0, extraDimensionAdapter.orderAdapter.encode(order))
      bindString(1, extraId)
      bindString(2, dimensionId)
      bindLong(3, extraDimensionAdapter.dimensionMetaIdAdapter.encode(dimensionMetaId))
    }
    notifyQueries(-817324456) {
      it.invoke("ExtraDimension")
    }
  }
}
