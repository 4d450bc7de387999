/*
 * Reads and writes the Country table, with ids converted between Int in Kotlin and Long in SQL by
 * the injected adapter. Writers notify the Country table name after they run, and the select query
 * is built with Country as its watched table, so it re-runs after each write.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class CountryQueries(
  driver: SqlDriver,
  private val CountryAdapter: Country.IdAdapter,
) : TransacterImpl(driver) {
  public fun deleteAll() {
    driver.execute(
      identifier = -660322707,
      sql = "DELETE FROM Country",
      parameters = 0,
    )
    notifyQueries(-660322707) { emit ->
      emit("Country")
      // Site listeners are told too, so queries watching Site re-run after countries are deleted.
      emit("Site")
    }
  }

  public fun selectCountries(): Query<Country> = selectCountriesMapped { id, name, isoCode ->
    Country(id, name, isoCode)
  }

  /**
   * SELECT * is read by position, so the columns must stay in the order id, name, isoCode; a NULL
   * in any of them throws at the !!.
   */
  public fun <T : Any> selectCountriesMapped(mapper: (
    id: Int,
    name: String,
    isoCode: String,
  ) -> T): Query<T> = Query(
        1_074_635_533,
        arrayOf("Country"),
        driver,
        "Country.sq",
        "get",
        "SELECT * FROM Country ORDER BY id"
      ) { cursor ->
    mapper(
      CountryAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  public fun upsertCountry(
    name: String,
    isoCode: String,
    id: Int,
  ) {
    // UPDATE then INSERT OR IGNORE together form an upsert. If id 5 exists, its row is rewritten
    // and the insert is ignored, provided id is a unique key. For a new id 7, the UPDATE matches
    // no row and the INSERT adds it.
    transaction {
      driver.execute(
        identifier = 111071680,
        sql = "UPDATE Country SET name = ?, isoCode = ? WHERE id = ?",
        parameters = 3,
      ) {
        bindString(0, name)
        bindString(1, isoCode)
        bindLong(2, CountryAdapter.idAdapter.encode(id))
      }
      driver.execute(
        identifier = 111071681,
        sql = "INSERT OR IGNORE INTO Country (id, name, isoCode) VALUES (?, ?, ?)",
        parameters = 3,
      ) {
        bindLong(0, CountryAdapter.idAdapter.encode(id))
        bindString(1, name)
        bindString(2, isoCode)
      }
    }
    // Runs after the transaction block, with a notification id different from both statement ids.
    notifyQueries(-2073625137) { emit ->
      emit("Country")
    }
  }
}
