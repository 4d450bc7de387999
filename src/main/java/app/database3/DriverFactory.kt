/*
 * Builds an Android SQLite driver for the AppDatabase2 schema, backed by the database file
 * shared-db.db in the given context.
 */
package app.database3

import android.content.Context
import app.trial3.AppDatabase2
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

class DriverFactory(private val context: Context) {
    fun createDriver(): SqlDriver = AndroidSqliteDriver(
        AppDatabase2.schema,
        context,
        "shared-db.db"
    )
}
