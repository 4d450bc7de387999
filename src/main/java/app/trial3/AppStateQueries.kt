/*
 * Reads and writes the AppState table through the SQLDelight driver, treating it as a single row
 * with id 1. setMinimumVersion is the only writer that can create that row. The other setters
 * update whatever rows exist, so they change nothing on an empty table. Every write ends with
 * notifyQueries, whose callbacks emit "AppState", so queries listening on that table, such as
 * selectShouldDownloadFile, run again.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class AppStateQueries(
    driver: SqlDriver,
    private val appStateAdapter: VersionAdapters,
) : TransacterImpl(driver) {
  /**
   * Yields one Boolean per row, so the result is empty when the table has no rows, and a NULL
   * column fails the non-null assertion.
   */
  fun selectShouldDownloadFile(): Query<Boolean> = Query(
      identifier = 2028627216,
  arrayOf("AppState"), driver,
      fileName = "AppState.sq",
      label = "shouldDownloadFile",
      query = "SELECT syncNeedsFileDownload FROM AppState") { resultSet ->
    resultSet.getBoolean(0)!!
  }

  fun deleteAll() {
    driver.execute(identifier = -1298336195, sql = """DELETE FROM AppState""", parameters = 0)
    notifyQueries(-1298336195, ::notifyAfterDeleteAll)
  }

  // Updates the single state row and creates it when it does not exist yet.
  fun setMinimumVersion(minimumVersion: Int?) {
    // The update and the insert run in one transaction and bind the same encoded value, so
    // whichever statement takes effect stores it. A newly created row starts with both flags at 0,
    // and a null argument binds NULL.
    transaction {
      driver.execute(identifier = -219414909, sql = """
          |UPDATE AppState SET
          |    minimumVersion = ?
          |WHERE id = 1
      """.trimMargin(), parameters = 1) {
        // The value passes through the adapter's encode only when it is non-null; otherwise the
        // let returns null and NULL is bound.
        bindLong(0, minimumVersion?.let { appStateAdapter.minimumVersionAdapter.encode(it) })
      }
      driver.execute(identifier = -219414908, sql = """
          |INSERT OR IGNORE INTO AppState (
          |    id,
          |    isCapturingPicture,
          |    minimumVersion,
          |    syncNeedsFileDownload
          |) VALUES (
          |    1,
          |    0,
          |    ?,
          |    0
          |)
      """.trimMargin(), parameters = 1) {
        bindLong(0, minimumVersion?.let { appStateAdapter.minimumVersionAdapter.encode(it) })
      }
    }
    notifyQueries(-594641070, ::notifyAfterMinimumVersion)
  }

  fun setCapturingPicture(isCapturingPicture: Boolean) {
    // There is no WHERE clause, so every row in the table gets the new value.
    driver.execute(identifier = -1720634320, sql = """UPDATE AppState SET isCapturingPicture = ?""", parameters = 1) {
      bindBoolean(0, isCapturingPicture)
    }
    notifyQueries(-1720634320, ::notifyAfterCapturingPicture)
  }

  fun setSyncNeedsFileDownload(syncNeedsDownload: Boolean) {
    driver.execute(identifier = -85041735, sql = """UPDATE AppState SET syncNeedsFileDownload = ?""", parameters = 1) {
      bindBoolean(0, syncNeedsDownload)
    }
    notifyQueries(-85041735, ::notifyAfterSyncFlag)
  }

  private fun notifyAfterMinimumVersion(emit: (String) -> Unit) {
    emit("AppState")
  }

  private fun notifyAfterDeleteAll(emit: (String) -> Unit) {
    emit("AppState")
  }

  private fun notifyAfterCapturingPicture(emit: (String) -> Unit) {
    emit("AppState")
  }

  private fun notifyAfterSyncFlag(emit: (String) -> Unit) {
    emit("AppState")
  }
}
