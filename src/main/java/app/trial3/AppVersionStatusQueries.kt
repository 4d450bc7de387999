/*
 * Wraps SQL statements on the AppVersionStatus table: three writers that delete or insert rows,
 * and one filtered read returned as a live Query. Each writer runs its statement through the
 * driver and then calls notifyQueries naming AppVersionStatus. The read query registers its
 * listeners under that same table name, so any write makes an open selectStatusByTenant query
 * re-run. The appVersion Int passes through the injected adapter's encode when written and its
 * decode when read.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class AppVersionStatusQueries(
  driver: SqlDriver,
  private val AppVersionStatusAdapter: AppVersionStatus.AppVersionStatusAdapter,
) : TransacterImpl(driver) {
  public fun deleteAll() {
    driver.execute(
      identifier = -358500732,
      sql = "DELETE FROM AppVersionStatus",
      parameters = 0,
    )
    notifyQueries(-358500732) { emit ->
      emit("AppVersionStatus")
    }
  }

  public fun deleteByTenant(tenant: String) {
    driver.execute(
      identifier = 1124468580,
      sql = "DELETE FROM AppVersionStatus WHERE tenant = ?",
      parameters = 1,
    ) {
      bindString(0, tenant)
    }
    notifyQueries(1124468580) { emit ->
      emit("AppVersionStatus")
    }
  }

  public fun insertStatus(
    tenant: String,
    status: String,
    gracePeriodEnd: Long?,
    appVersion: Int,
  ) {
    driver.execute(
      identifier = -594260842,
      sql = "INSERT INTO AppVersionStatus (tenant, status, grace_period_end, app_version) VALUES (?, ?, ?, ?)",
      parameters = 4,
    ) {
      bindString(0, tenant)
      bindString(1, status)
      // gracePeriodEnd may be null, in which case the grace_period_end column is stored as SQL
      // NULL.
      bindLong(2, gracePeriodEnd)
      // The stored app_version is whatever Long encode returns; the select encodes its filter the
      // same way, so equal Ints compare equal in SQL.
      bindLong(3, AppVersionStatusAdapter.appVersionAdapter.encode(appVersion))
    }
    notifyQueries(-594260842) { emit ->
      emit("AppVersionStatus")
    }
  }

  public fun selectStatusByTenant(tenant: String, appVersion: Int): Query<AppVersionStatus> = selectStatusByTenantMapped(tenant, appVersion) { tenant_, status, gracePeriodEnd, appVersion_ ->
    AppVersionStatus(tenant_, status, gracePeriodEnd, appVersion_)
  }

  /**
   * The mapper asserts columns 0, 1 and 3 with !!, so a NULL in tenant, status or app_version
   * throws, while grace_period_end is passed on as a nullable Long.
   */
  public fun <T : Any> selectStatusByTenantMapped(
      tenant: String,
      appVersion: Int,
      mapper: (
        tenant: String,
        status: String,
        gracePeriodEnd: Long?,
        appVersion: Int,
      ) -> T
  ): Query<T> = StatusByTenantQuery(tenant, appVersion) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2),
      AppVersionStatusAdapter.appVersionAdapter.decode(cursor.getLong(3)!!)
    )
  }

  /**
   * Keeps tenant and appVersion so that every execute re-binds the same filter, even though the
   * rows it returns can change between runs.
   */
  private inner class StatusByTenantQuery<out T : Any>(
    public val tenant: String,
    public val appVersion: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = 210246337,
      sql = """SELECT tenant, status, grace_period_end, app_version FROM AppVersionStatus WHERE tenant = ? AND app_version = ?""",
      mapper = mapper,
      parameters = 2,
    ) {
      bindString(0, tenant)
      bindLong(1, AppVersionStatusAdapter.appVersionAdapter.encode(appVersion))
    }

    /**
     * Listening on the AppVersionStatus name is what connects this query to the notifyQueries
     * calls in the writers above.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AppVersionStatus", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AppVersionStatus", listener = listener)
    }

    override fun toString(): String = "AppVersionStatus.sq:selectStatusByTenant"
  }
}
