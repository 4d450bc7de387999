/*
 * Builds the shared core's SQLDelight database. The schema and newInstance extensions on
 * KClass<Database> hand out the single Schema object and a DatabaseImpl wrapping the given driver.
 * Both query objects run on that driver, and transactions come from SuspendingTransacterImpl.
 * Schema is asynchronous; migrate does nothing.
 */
package com.elberix.quicktrialscore.core

import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.elberix.quicktrialscore.CountryQueries
import com.elberix.quicktrialscore.Database
import com.elberix.quicktrialscore.DerivedTraitOperationQueries
import kotlin.reflect.KClass

/**
 * What the SQLDelight plugin generates for shared-db.db (Country.sq, DerivedTraitOperation.sq).
 * The .sq files are not in the tree: the tables are written from the SQL of CountryQueries and
 * DerivedTraitOperationQueries (column order as their SELECT * mappers read it).
 */
internal val KClass<Database>.schema: SqlSchema<QueryResult.AsyncValue<Unit>>
  get() = DatabaseImpl.Schema

internal fun KClass<Database>.newInstance(driver: SqlDriver): Database = DatabaseImpl(driver)

private class DatabaseImpl(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver), Database {
  override val countryQueries: CountryQueries = CountryQueries(driver)

  override val derivedTraitOperationQueries: DerivedTraitOperationQueries =
      DerivedTraitOperationQueries(driver)

  public object Schema : SqlSchema<QueryResult.AsyncValue<Unit>> {
    override val version: Long
      get() = 1

    // Each execute is awaited before the next, so Country is created before derivedTraitOperation,
    // and a failure in the first stops the second.
    override fun create(driver: SqlDriver): QueryResult.AsyncValue<Unit> = QueryResult.AsyncValue {
      // A null identifier and zero parameters, so the driver runs this as a plain, uncached
      // statement.
      driver.execute(null, """
          |CREATE TABLE Country (
          |  id INTEGER PRIMARY KEY,
          |  name TEXT NOT NULL,
          |  isoCode TEXT NOT NULL
          |)
          """.trimMargin(), 0).await()
      driver.execute(null, """
          |CREATE TABLE derivedTraitOperation (
          |  id INTEGER PRIMARY KEY AUTOINCREMENT,
          |  operation TEXT NOT NULL,
          |  type TEXT NOT NULL,
          |  brameTorId TEXT NOT NULL
          |)
          """.trimMargin(), 0).await()
    }

    // Empty, so with version 1 any call leaves the tables as create made them and never runs the
    // AfterVersion callbacks.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.AsyncValue<Unit> = QueryResult.AsyncValue {
    }
  }
}
