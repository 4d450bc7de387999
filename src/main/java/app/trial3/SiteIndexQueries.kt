/*
 * Provides SQL access to the SiteIndex table: inserting site rows, clearing the table, and reading
 * distinct customers, distinct partners and distinct site names sorted case-insensitively. Each
 * customer and partner read has a generic overload taking a mapper plus a default overload that
 * builds CustomerIdAndName or UniquePartner. Int ids move between Kotlin and Long columns through
 * the TrialAdapters passed in. Writes notify listeners of the SiteIndex table, so queries built
 * here re-run after an insert or clear.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

class SiteIndexQueries(
  driver: SqlDriver,
  private val SiteIndexAdapter: TrialAdapters
) : TransacterImpl(
  driver
) {
  /**
   * customer, partner and their ids may be null, while the id, name and trialId are always
   * supplied.
   */
  fun insert(
    id: String,
    name: String,
    customer: String?,
    partner: String?,
    customerId: Int?,
    partnerId: Int?,
    trialId: Int
  ) {
    driver.execute(-1_882_037_673, """
    |INSERT INTO SiteIndex (
    |    id,
    |    name,
    |    customer,
    |    partner,
    |    customerId,
    |    partnerId,
    |    trialId
    |) VALUES (
    |    ?, ?, ?, ?, ?, ?, ?
    |)
    """.trimMargin(), 7) {
      bindInsert(this, id, name, customer, partner, customerId, partnerId, trialId)
    }
    // Notifies after the insert so the customer, partner and site name queries reload.
    notifyQueries(-1_882_037_673) { emit ->
      emit("SiteIndex")
    }
  }

  fun deleteAll() {
    driver.execute(-1_255_412_840, """DELETE FROM SiteIndex""", 0)
    notifyQueries(-1_255_412_840) { emit ->
      emit("SiteIndex")
    }
  }

  fun getOrderedListOfUniqueCustomers(): Query<CustomerIdAndName> =
    getOrderedListOfUniqueCustomers(this@SiteIndexQueries::createCustomer)

  /**
   * DISTINCT applies to the id and name pair, so one customerId stored with two spellings yields
   * two rows, and the null filter keeps both columns present for the mapper.
   */
  fun <T : Any> getOrderedListOfUniqueCustomers(mapper: (Int, String) -> T): Query<T> =
    Query(
      147_885_530,
      arrayOf("SiteIndex"),
      driver,
      "SiteIndex.sq",
      "getOrderedListOfUniqueCustomers",
      "SELECT DISTINCT customerId, customer FROM SiteIndex WHERE customerId IS NOT NULL AND customer IS NOT NULL ORDER BY customer COLLATE NOCASE ASC"
    ) { cursor ->
      mapCustomerRow(mapper, cursor)
    }

  fun getOrderedListOfUniquePartners(): Query<UniquePartner> =
    getOrderedListOfUniquePartners(this@SiteIndexQueries::createPartner)

  /**
   * Works like the customer query: rows lacking a partner id or name are skipped, and the sort
   * ignores letter case, so acme comes before Beta.
   */
  fun <T : Any> getOrderedListOfUniquePartners(mapper: (Int, String) -> T): Query<T> =
    Query(
      310_503_046,
      arrayOf("SiteIndex"),
      driver,
      "SiteIndex.sq",
      "getOrderedListOfUniquePartners",
      "SELECT DISTINCT partnerId, partner FROM SiteIndex WHERE partnerId IS NOT NULL AND partner IS NOT NULL ORDER BY partner COLLATE NOCASE ASC"
    ) { cursor ->
      mapPartnerRow(mapper, cursor)
    }

  /**
   * No null filter is applied to name, so mapSiteName relies on insert always storing a non-null
   * name.
   */
  fun getOrderedListOfUniqueSiteNames(): Query<String> =
    Query(-2_013_229_626, arrayOf("SiteIndex"), driver, "SiteIndex.sq", "getOrderedListOfUniqueSiteNames",
      """SELECT DISTINCT name FROM SiteIndex ORDER BY name COLLATE NOCASE ASC""",
      mapper =
      this@SiteIndexQueries::mapSiteName)

  //region Statement binders
  private fun bindInsert(
    statement: SqlPreparedStatement,
    id: String,
    name: String,
    customer: String?,
    partner: String?,
    customerId: Int?,
    partnerId: Int?,
    trialId: Int
  ) {
    statement.bindString(0, id)
    statement.bindString(1, name)
    statement.bindString(2, customer)
    statement.bindString(3, partner)
    // A null customerId is bound as null without calling the adapter; otherwise the adapter
    // encodes it to Long.
    statement.bindLong(4, customerId?.let { SiteIndexAdapter.customerIdAdapter.encode(it) }
    )
    statement.bindLong(5, partnerId?.let { SiteIndexAdapter.partnerIdAdapter.encode(it) }
    )
    statement.bindLong(6, SiteIndexAdapter.trialIdAdapter.encode(trialId))
  }
  //endregion

  //region Result mappers
  private fun createCustomer(
    customerId: Int,
    customer: String
  ): CustomerIdAndName = CustomerIdAndName(
    customerId,
    customer
  )

  /**
   * Column 0 is the id and column 1 the name, matching the SELECT order of the customer query.
   */
  private fun <T : Any> mapCustomerRow(
    mapper: (Int, String) -> T,
    cursor: SqlCursor
  ): T = mapper(
    SiteIndexAdapter.customerIdAdapter.decode(cursor.getLong(0)!!),
    cursor.getString(1)!!
  )

  private fun createPartner(
    partnerId: Int,
    partner: String
  ): UniquePartner = UniquePartner(
    partnerId,
    partner
  )

  /**
   * Reads the same two column positions as the customer mapper, decoding the id with the partner
   * adapter.
   */
  private fun <T : Any> mapPartnerRow(
    mapper: (Int, String) -> T,
    cursor: SqlCursor
  ): T = mapper(
    SiteIndexAdapter.partnerIdAdapter.decode(cursor.getLong(0)!!),
    cursor.getString(1)!!
  )

  /**
   * Reads the single selected name column of each row.
   */
  private fun mapSiteName(cursor: SqlCursor): String = cursor.getString(0)!!
  //endregion
}
