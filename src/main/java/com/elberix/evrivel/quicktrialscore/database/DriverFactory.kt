/*
 * Builds an Android SQLite driver for the generated schema, made synchronous so it can run it, and
 * opens the file named in DatabaseInfo under the given Context.
 */
package com.elberix.evrivel.quicktrialscore.database

import android.content.Context

import app.cash.sqldelight.async.coroutines.synchronous
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

import com.elberix.quicktrialscore.Database

class DriverFactory(private val context: Context) {
    fun createDriver(): SqlDriver {
        return AndroidSqliteDriver(Database.Schema.synchronous(), context, DatabaseInfo.databaseName)
    }
}
