/*
 * Reads and writes the Country table through a SQLDelight driver. Each select comes as a generic
 * version that takes a row mapper and an overload that builds Country; both read columns 0 to 2 as
 * id, name and isoCode and assert each is non-null. Insert and delete suspend until the statement
 * finishes, then notify listeners on the Country table so that live select queries can re-run.
 */
package com.elberix.quicktrialscore

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class CountryQueries(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver) {
  /**
   * The stock Query class binds no arguments, which is why the by-id select needs its own subclass
   * to bind its id.
   */
  public fun <T : Any> selectAllCountries(mapper: (
    id: Long,
    name: String,
    isoCode: String,
  ) -> T): Query<T> = Query(-23_028_584, arrayOf("Country"), driver, "Country.sq",
      "selectAllCountries", "SELECT * FROM Country ORDER BY id") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  public fun selectAllCountries(): Query<Country> = selectAllCountries { id, name, isoCode ->
    Country(
      id,
      name,
      isoCode
    )
  }

  public fun <T : Any> selectCountryById(id: Long, mapper: (
    id: Long,
    name: String,
    isoCode: String,
  ) -> T): Query<T> = SelectCountryByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  public fun selectCountryById(id: Long): Query<Country> = selectCountryById(id) { id_, name,
      isoCode ->
    Country(
      id_,
      name,
      isoCode
    )
  }

  public suspend fun insertCountry(
    id: Long?,
    name: String,
    isoCode: String,
  ) {
    // The trailing 3 is the parameter count for the three placeholders, and the bind indices start
    // at 0.
    driver.execute(610_694_548, """INSERT INTO Country (id, name, isoCode) VALUES (?, ?, ?)""",
        3) {
          bindLong(0, id)
          bindString(1, name)
          bindString(2, isoCode)
        }.await()
    // Listeners are notified only after await returns, so they see the new row.
    notifyQueries(610_694_548) { emit -> emit("Country") }
  }

  public suspend fun deleteAllCountries() {
    driver.execute(-2_145_296_697, """DELETE FROM Country""", 0).await()
    notifyQueries(-2_145_296_697) { emit -> emit("Country") }
  }

  /**
   * Listens on the whole Country table rather than one row, so any insert or delete triggers it.
   */
  private inner class SelectCountryByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Country", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Country", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_002_573_469, """SELECT * FROM Country WHERE id = ?""", mapper, 1) {
      bindLong(0, id)
    }

    override fun toString(): String = "Country.sq:selectCountryById"
  }
}
