/*
 * Runs SQLite's ANALYZE statement through the driver so the query planner's table statistics are
 * refreshed.
 */
package app.database3

import app.cash.sqldelight.db.SqlDriver

class DatabaseAnalyzer(private val driver: SqlDriver) : DatabaseAnalyzeTask {
    override fun analyze() {
        driver.execute(null, "analyze", 0)
    }
}
