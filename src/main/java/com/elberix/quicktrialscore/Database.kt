/*
 * Groups the Country and derived-trait query objects under one suspending transacter. The
 * companion gets the schema from the schema extension on the Database class, and its invoke
 * operator lets callers write Database(driver), which hands off to newInstance.
 */
package com.elberix.quicktrialscore

import app.cash.sqldelight.SuspendingTransacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.elberix.quicktrialscore.core.newInstance
import com.elberix.quicktrialscore.core.schema

public interface Database : SuspendingTransacter {
  public val countryQueries: CountryQueries

  public val derivedTraitOperationQueries: DerivedTraitOperationQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.AsyncValue<Unit>>
      get() = Database::class.schema

    public operator fun invoke(driver: SqlDriver): Database = Database::class.newInstance(driver)
  }
}
