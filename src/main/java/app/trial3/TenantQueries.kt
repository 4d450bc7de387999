/*
 * Reads and writes the Tenant table through a SqlDriver, converting ids and expiration dates with
 * the adapters in TenantAdapter. updateTenant runs an UPDATE and then an INSERT OR IGNORE in one
 * transaction, and deleteAllTenants clears the table; after either write, notifyQueries emits the
 * table name "Tenant". Every read is a Query keyed on that same name, so listeners on getBySlug,
 * getFirstSlug or getSiteLocationSettings are told to re-run after each write. Binding and cursor
 * reads use 0-based positions that must match the column order in each SQL text.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.TransactionWithoutReturn
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import kotlinx.datetime.LocalDate

/**
 * The driver goes to TransacterImpl, which supplies transaction and notifyQueries. TenantAdapter
 * encodes Int ids to Long and LocalDate to String for binding, and decodes them when rows are
 * read.
 */
public class TenantQueries(
  driver: SqlDriver,
  private val TenantAdapter: Tenant2.TenantIdAdapters,
  private val TenantFeatureAdapter: TenantIdAdapterHolder
) : TransacterImpl(driver) {
  /**
   * The pair holds sitesHaveLocation first and isCountryAndRegionMandatoryForSites second, and
   * callers of getSiteLocationSettings read it in that order.
   */
  private fun createFlagPair(sitesHaveLocation: Boolean,
                            isCountryAndRegionMandatoryForSites: Boolean): Pair<Boolean, Boolean> = Pair(sitesHaveLocation, isCountryAndRegionMandatoryForSites)

  // Updates the existing row, then inserts it if no row with this id exists yet.
  private fun TransactionWithoutReturn.upsertTenant(
    name: String,
    slug: String,
    expirationDate: LocalDate?,
    isFreeTrial: Boolean,
    sitesHaveLocation: Boolean,
    isPasswordLoginEnabled: Boolean,
    isSelectiveSyncEnabled: Boolean,
    isCountryAndRegionMandatoryForSites: Boolean,
    id: Int,
  ) {
    // The UPDATE changes nothing when no row has this id, and the INSERT OR IGNORE after it then
    // creates the row. SQLite skips that insert, instead of failing, whenever it hits a constraint
    // conflict. Both statements run inside updateTenant's transaction, so they commit or roll back
    // together.
    driver.execute(-1462530730, """
    |UPDATE Tenant SET
    |    name = ?,
    |    slug = ?,
    |    expirationDate = ?,
    |    isFreeTrial = ?,
    |    sitesHaveLocation = ?,
    |    isPasswordLoginEnabled = ?,
    |    isSelectiveSyncEnabled = ?,
    |    isCountryAndRegionMandatoryForSites = ?
    |WHERE id = ?
    """.trimMargin(), 9) {
      // Bind indices start at 0, so the nine placeholders take indices 0 through 8.
      var parameterIndex = 0
      bindUpdateTenant(name,slug,expirationDate,isFreeTrial,sitesHaveLocation,isPasswordLoginEnabled,isSelectiveSyncEnabled,isCountryAndRegionMandatoryForSites,id,this, parameterIndex)

    }
    driver.execute(-1462530729, """
    |INSERT OR IGNORE INTO Tenant (
    |    id,
    |    name,
    |    slug,
    |    expirationDate,
    |    isFreeTrial,
    |    sitesHaveLocation,
    |    isPasswordLoginEnabled,
    |    isSelectiveSyncEnabled,
    |    isCountryAndRegionMandatoryForSites
    |) VALUES (
    |    ?,
    |    ?,
    |    ?,
    |    ?,
    |    ?,
    |    ?,
    |    ?,
    |    ?,
    |    ?
    |)
    """.trimMargin(), 9) {
      var parameterIndex = 0
      bindInsertTenant(id,name,slug,expirationDate,isFreeTrial,sitesHaveLocation,isPasswordLoginEnabled,isSelectiveSyncEnabled,isCountryAndRegionMandatoryForSites,this,
        parameterIndex)

    }
  }

  /**
   * Binds values in the order of the SQL text. The eight SET values go to indices 0 to 7, then id
   * goes to 8 for WHERE; for example, name goes to 0 and isCountryAndRegionMandatoryForSites to 7.
   */
  private fun bindUpdateTenant(name: String, slug: String, expirationDate: LocalDate?, isFreeTrial: Boolean, sitesHaveLocation: Boolean, isPasswordLoginEnabled: Boolean, isSelectiveSyncEnabled: Boolean, isCountryAndRegionMandatoryForSites: Boolean, id: Int, statement: SqlPreparedStatement, parameterIndex: Int) {
    var parameterIndex1 = parameterIndex
    statement.bindString(parameterIndex1++,  name)
    statement.bindString(parameterIndex1++,  slug)
    // A null expirationDate binds SQL NULL; otherwise the adapter turns the LocalDate into a
    // String.
    statement.bindString(parameterIndex1++,  expirationDate?.let { TenantAdapter.expirationDateAdapter.encode(it) })
    statement.bindBoolean(parameterIndex1++, isFreeTrial)
    statement.bindBoolean(parameterIndex1++, sitesHaveLocation)
    statement.bindBoolean(parameterIndex1++, isPasswordLoginEnabled)
    statement.bindBoolean(parameterIndex1++, isSelectiveSyncEnabled)
    statement.bindBoolean(parameterIndex1++, isCountryAndRegionMandatoryForSites)
    statement.bindLong(parameterIndex1++,  TenantAdapter.idAdapter.encode(id))

  }

  /**
   * Binds the same values with id first, matching the INSERT column list: id goes to 0 and the
   * other eight shift to 1 through 8.
   */
  private fun bindInsertTenant(id: Int, name: String, slug: String, expirationDate: LocalDate?, isFreeTrial: Boolean, sitesHaveLocation: Boolean, isPasswordLoginEnabled: Boolean, isSelectiveSyncEnabled: Boolean, isCountryAndRegionMandatoryForSites: Boolean, statement: SqlPreparedStatement, parameterIndex: Int) {
    var parameterIndex1 = parameterIndex
    statement.bindLong(parameterIndex1++,  TenantAdapter.idAdapter.encode(id))
    statement.bindString(parameterIndex1++,  name)
    statement.bindString(parameterIndex1++,  slug)
    statement.bindString(parameterIndex1++,  expirationDate?.let { TenantAdapter.expirationDateAdapter.encode(it) })
    statement.bindBoolean(parameterIndex1++, isFreeTrial)
    statement.bindBoolean(parameterIndex1++, sitesHaveLocation)
    statement.bindBoolean(parameterIndex1++, isPasswordLoginEnabled)
    statement.bindBoolean(parameterIndex1++, isSelectiveSyncEnabled)
    statement.bindBoolean(parameterIndex1++, isCountryAndRegionMandatoryForSites)

  }

  /**
   * Emits only the table name, so every Query registered on "Tenant" is told to re-run.
   */
  private fun notifyTenantWritten(emit: (String) -> Unit): Unit {
    emit("Tenant")
  }

  /**
   * Notifies only after the transaction block returns, so listeners re-query once and see both
   * statements applied.
   */
  public fun updateTenant(name: String, slug: String, expirationDate: LocalDate?, isFreeTrial: Boolean, sitesHaveLocation: Boolean, isPasswordLoginEnabled: Boolean, isSelectiveSyncEnabled: Boolean, isCountryAndRegionMandatoryForSites: Boolean, id: kotlin.Int): Unit {
    transaction {
      upsertTenant(name, slug, expirationDate, isFreeTrial, sitesHaveLocation, isPasswordLoginEnabled, isSelectiveSyncEnabled, isCountryAndRegionMandatoryForSites, id)
    }
    notifyQueries(-895375643, {
      notifyTenantWritten(it)
    })
  }

  private fun notifyTenantDeleted(emit: (String) -> Unit): Unit {
    emit("Tenant")
  }

  /**
   * Runs without a transaction and notifies even if the table was already empty.
   */
  public fun deleteAllTenants(): Unit {
    driver.execute(1711339523, "DELETE FROM Tenant", 0)
    notifyQueries(1711339523, {
      notifyTenantDeleted(it)
    })
  }

  /**
   * The lambda parameter is named slug_ so it does not shadow the slug argument; all nine columns
   * pass unchanged into Tenant2.
   */
  public fun getBySlug(slug: String): Query<Tenant2> = getBySlugMapped(slug) { id, name, slug_, expirationDate, isFreeTrial, sitesHaveLocation, isPasswordLoginEnabled, isSelectiveSyncEnabled, isCountryAndRegionMandatoryForSites ->
    Tenant2(id, name, slug_, expirationDate, isFreeTrial, sitesHaveLocation, isPasswordLoginEnabled, isSelectiveSyncEnabled, isCountryAndRegionMandatoryForSites)
  }

  /**
   * Reads the SELECT * columns by position 0 to 8, so the column order must stay id, name, slug,
   * expirationDate, then the five flags. A NULL in any column except expirationDate fails on !!,
   * while a NULL expirationDate reaches mapper as null without calling the adapter.
   */
  public fun <T: Any> getBySlugMapped(slug: String, mapper: (
    id: Int,
    name: String,
    slug: String,
    expirationDate: LocalDate?,
    isFreeTrial: Boolean,
    sitesHaveLocation: Boolean,
    isPasswordLoginEnabled: Boolean,
    isSelectiveSyncEnabled: Boolean,
    isCountryAndRegionMandatoryForSites: Boolean,
  ) -> T): Query<T> = GetBySlugQuery(slug) { cursor ->
    mapper(
      TenantAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)?.let { TenantAdapter.expirationDateAdapter.decode(it) },
      cursor.getBoolean(4)!!,
      cursor.getBoolean(5)!!,
      cursor.getBoolean(6)!!,
      cursor.getBoolean(7)!!,
      cursor.getBoolean(8)!!
    )
  }

  /** The slug of the stored tenant (the first row when there are several). */
  public fun getFirstSlug(): Query<String> = Query(-1_720_335_101, arrayOf("Tenant"), driver,
      "Tenant.sq", "getFirstSlug", """SELECT slug FROM Tenant LIMIT 1""") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns the two site-location flags of one row as a Pair; an empty table yields no row.
   */
  public fun getSiteLocationSettings(): Query<Pair<Boolean, Boolean>> =
      getSiteLocationSettingsMapped { sitesHaveLocation, is_country_and_region_mandatory_for_sites ->
    createFlagPair(sitesHaveLocation, is_country_and_region_mandatory_for_sites)
  }

  /**
   * LIMIT 1 with no ORDER BY takes whichever row SQLite returns first. A NULL flag fails on !!.
   */
  public fun <T: Any> getSiteLocationSettingsMapped(mapper: (sitesHaveLocation: Boolean, is_country_and_region_mandatory_for_sites: Boolean) -> T): Query<T> = Query(-1622937054, arrayOf("Tenant"), driver, "Tenant.sq", "getSiteLocationSettings", "SELECT sitesHaveLocation, isCountryAndRegionMandatoryForSites FROM Tenant LIMIT 1",  { cursor : SqlCursor ->
    mapper(
      cursor.getBoolean(0)!!,
      cursor.getBoolean(1)!!
    )
  })

  /**
   * Keeps its slug, so each re-run after a notification binds the same value again.
   */
  private inner class GetBySlugQuery<out T : Any>(
    private val slug: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    // Binds slug at index 0, the only placeholder; the 1 before the block is the parameter count.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1903859035, "SELECT * FROM Tenant WHERE slug = ?", mapper, 1) {
      bindString(0,  slug)
    }

    // Listens on "Tenant", the name emitted by both writes; removeListener must use that same
    // name.
    override fun addListener(listener: Query.Listener): Unit {
      driver.addListener(*arrayOf("Tenant"), listener = listener)
    }

    override fun removeListener(listener: Query.Listener): Unit {
      driver.removeListener(*arrayOf("Tenant"), listener = listener)
    }

    override fun toString(): String = "Tenant.sq:getBySlug"
  }
}
