/*
 * Clears and inserts TenantFeature rows through a SqlDriver, encoding the Int tenant id with the
 * supplied adapter. After each write it notifies listeners on the TenantFeature table, so queries
 * that depend on it refresh.
 */
package app.trial3

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class TenantFeatureQueries(
  driver: SqlDriver,
  private val TenantFeatureAdapter: TenantIdAdapterHolder,
) : TransacterImpl(driver) {
  public fun deleteAllTenantFeatures() {
    driver.execute(-1716082025, """DELETE FROM TenantFeature""", 0)
    notifyQueries(-1716082025) { emitter -> emitter("TenantFeature") }
  }

  public fun insertTenantFeature(
    tenantId: Int,
    feature: String,
    isEnabled: Boolean,
  ) {
    driver.execute(1431116728, """
    |INSERT INTO TenantFeature (
    |    tenantId,
    |    feature,
    |    isEnabled
    |) VALUES (?, ?, ?)
    """.trimMargin(), 3, {
      val __tenantId = tenantId
      // Bind indexes 0 to 2 follow the column order of the INSERT.
      bindLong(0, TenantFeatureAdapter.tenantIdAdapter.encode(__tenantId))
      val __feature = feature
      bindString(1, __feature)
      val __isEnabled = isEnabled
      // bindBoolean lets the driver store the flag in the integer form that SQLite uses for
      // booleans.
      bindBoolean(2, __isEnabled)
    })
    notifyQueries(1431116728) { emitter -> emitter("TenantFeature") }
  }
}
