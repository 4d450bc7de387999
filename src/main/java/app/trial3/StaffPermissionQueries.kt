/*
 * Reads and writes StaffPermission rows, each with an id, a trial id, an optional scheduled visit
 * id and an optional site id. On every bind and read, Int columns pass through the
 * StaffPermissionAdapter's ColumnAdapters to and from Long. Each read has a Mapped form that takes
 * a row lambda and a plain form that builds StaffPermission2 or MaxIdValue from it. The
 * parameterised reads use inner Query subclasses that bind their arguments each time they execute.
 * Every write ends with notifyQueries for StaffPermission, so listening queries re-run.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.results.MaxIdValue

public class StaffPermissionQueries(
  driver: SqlDriver,
  private val StaffPermissionAdapter: StaffPermission2.StaffPermissionAdapter,
) : TransacterImpl(driver) {
  /**
   * Keeps only the permissions whose trialId is in the collection. The placeholders from
   * createArguments are bound in collection order.
   */
  public fun deleteNotInTrials(trialId: Collection<Int>) {
    val trialIdIndexes = createArguments(count = trialId.size)
    driver.execute(null, """DELETE FROM StaffPermission WHERE trialId NOT IN $trialIdIndexes""",
        trialId.size) {
      trialId.forEachIndexed { index, trialId_ ->
        bindLong(index, StaffPermissionAdapter.trialIdAdapter.encode(trialId_))
      }
    }
    notifyQueries(-1254829150) { emit ->
      emit("StaffPermission")
    }
  }

  /**
   * Deletes the permissions of the given trials.
   */
  public fun deleteInTrials(trialId: Collection<Int>) {
    val trialIdIndexes = createArguments(count = trialId.size)
    driver.execute(null, """DELETE FROM StaffPermission WHERE trialId IN $trialIdIndexes""",
        trialId.size) {
      trialId.forEachIndexed { index, trialId_ ->
        bindLong(index, StaffPermissionAdapter.trialIdAdapter.encode(trialId_))
      }
    }
    notifyQueries(-1254829151) { emit ->
      emit("StaffPermission")
    }
  }

  /**
   * Because the query uses SELECT *, column positions follow the table's declaration.
   * scheduledVisitId is decoded only when non-null, and siteId is passed through unchanged.
   */
  public fun <T : Any> getMapped(mapper: (
    id: Int,
    trialId: Int,
    scheduledVisitId: Int?,
    siteId: String?,
  ) -> T): Query<T> = Query(-1284874060, arrayOf("StaffPermission"), driver, "StaffPermission.sq", "get", """SELECT * FROM StaffPermission""") { cursor ->
    mapper(
      StaffPermissionAdapter.idAdapter.decode(cursor.getLong(0)!!),
      StaffPermissionAdapter.trialIdAdapter.decode(cursor.getLong(1)!!),
      cursor.getLong(2)?.let { StaffPermissionAdapter.scheduledVisitIdAdapter.decode(it) },
      cursor.getString(3)
    )
  }

  /**
   * Builds a StaffPermission2 from each row, passing the values in the order the columns are read.
   */
  public fun getAll(): Query<StaffPermission2> = getMapped { id, trialId, scheduledVisitId, siteId ->
    StaffPermission2(
      id,
      trialId,
      scheduledVisitId,
      siteId
    )
  }

  /**
   * MAX over an empty table yields NULL, so the mapper then receives a null maxId.
   */
  public fun <T : Any> getMaxIdMapped(mapper: (maxId: Int?) -> T): Query<T> = Query(-408623797, arrayOf("StaffPermission"), driver, "StaffPermission.sq", "getMaxId", """SELECT MAX(id) FROM StaffPermission""") { cursor ->
    mapper(
      cursor.getLong(0)?.let { StaffPermissionAdapter.idAdapter.decode(it) }
    )
  }

  public fun getMaxId(): Query<MaxIdValue> = getMaxIdMapped { maxId ->
    MaxIdValue(
      maxId
    )
  }

  /**
   * Returns a TrialPermissionsQuery, so the trial id stays on the query and is bound again
   * whenever it executes or re-runs after a change.
   */
  public fun <T : Any> getTrialPermissionsMapped(trialId_: Int, mapper: (
    id: Int,
    trialId: Int,
    scheduledVisitId: Int?,
    siteId: String?,
  ) -> T): Query<T> = TrialPermissionsQuery(trialId_) { cursor ->
    mapper(
      StaffPermissionAdapter.idAdapter.decode(cursor.getLong(0)!!),
      StaffPermissionAdapter.trialIdAdapter.decode(cursor.getLong(1)!!),
      cursor.getLong(2)?.let { StaffPermissionAdapter.scheduledVisitIdAdapter.decode(it) },
      cursor.getString(3)
    )
  }

  public fun getTrialPermissions(trialId_: Int): Query<StaffPermission2> =
      getTrialPermissionsMapped(trialId_) { id, trialId, scheduledVisitId, siteId ->
    StaffPermission2(
      id,
      trialId,
      scheduledVisitId,
      siteId
    )
  }

  public fun <T : Any> getTrialSitePermissionsMapped(
    trialId_: Int,
    siteId_: String?,
    mapper: (
      id: Int,
      trialId: Int,
      scheduledVisitId: Int?,
      siteId: String?,
    ) -> T,
  ): Query<T> = TrialSitePermissionsQuery(trialId_, siteId_) { cursor ->
    mapper(
      StaffPermissionAdapter.idAdapter.decode(cursor.getLong(0)!!),
      StaffPermissionAdapter.trialIdAdapter.decode(cursor.getLong(1)!!),
      cursor.getLong(2)?.let { StaffPermissionAdapter.scheduledVisitIdAdapter.decode(it) },
      cursor.getString(3)
    )
  }

  public fun getTrialSitePermissions(trialId_: Int, siteId_: String?): Query<StaffPermission2> =
      getTrialSitePermissionsMapped(trialId_, siteId_) { id, trialId, scheduledVisitId, siteId ->
    StaffPermission2(
      id,
      trialId,
      scheduledVisitId,
      siteId
    )
  }

  // Updates the row with this id and inserts it when it does not exist yet.
  public fun replacePermission(
    trialId: Int,
    scheduledVisitId: Int?,
    siteId: String?,
    id: Int,
  ) {
    // The UPDATE and the INSERT OR IGNORE run in one transaction, so both commit or roll back
    // together. OR IGNORE leaves any row the insert would conflict with untouched instead of
    // failing.
    transaction {
      driver.execute(76488487, """
      |UPDATE StaffPermission SET
      |    trialId = ?,
      |    scheduledVisitId = ?,
      |    siteId = ?
      |WHERE id = ?
      """.trimMargin(), 4) {
            bindLong(0, StaffPermissionAdapter.trialIdAdapter.encode(trialId))
            bindLong(1, scheduledVisitId?.let { StaffPermissionAdapter.scheduledVisitIdAdapter.encode(it) })
            bindString(2, siteId)
            // The id is bound last here because it fills the WHERE clause, while the INSERT below
            // binds it first.
            bindLong(3, StaffPermissionAdapter.idAdapter.encode(id))
          }
      driver.execute(76488488, """
          |INSERT OR IGNORE INTO StaffPermission (
          |    id,
          |    trialId,
          |    scheduledVisitId,
          |    siteId
          |) VALUES (
          |    ?, ?, ?, ?
          |)
          """.trimMargin(), 4) {
            bindLong(0, StaffPermissionAdapter.idAdapter.encode(id))
            bindLong(1, StaffPermissionAdapter.trialIdAdapter.encode(trialId))
            bindLong(2, scheduledVisitId?.let { StaffPermissionAdapter.scheduledVisitIdAdapter.encode(it) })
            bindString(3, siteId)
          }
    }
    // Listeners are notified once, after the transaction block returns.
    notifyQueries(554268918) { emit ->
      emit("StaffPermission")
    }
  }

  public fun deleteAll() {
    // Removes every permission, whatever its trial.
    driver.execute(-756028716, """DELETE FROM StaffPermission""", 0)
    notifyQueries(-756028716) { emit ->
      emit("StaffPermission")
    }
  }

  /**
   * Registers listeners on the StaffPermission table, so the notifyQueries calls in this class
   * make this query execute again.
   */
  private inner class TrialPermissionsQuery<out T : Any>(
    public val trialId_: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("StaffPermission", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("StaffPermission", listener = listener)
    }

    /**
     * Binds the encoded trial id as the only parameter each time the query executes.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-80207774, """SELECT * FROM StaffPermission WHERE trialId = ?""", mapper, 1) {
      bindLong(0, StaffPermissionAdapter.trialIdAdapter.encode(trialId_))
    }

    override fun toString(): String = "StaffPermission.sq:getTrialPermissions"
  }

  private inner class TrialSitePermissionsQuery<out T : Any>(
    public val trialId_: Int,
    public val siteId_: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("StaffPermission", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("StaffPermission", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT * FROM StaffPermission WHERE trialId = ? AND siteId ${ if (siteId_ == null) "IS" else "=" } ?""", mapper, 2) {
      bindLong(0, StaffPermissionAdapter.trialIdAdapter.encode(trialId_))
      bindString(1, siteId_)
    }

    override fun toString(): String = "StaffPermission.sq:getTrialSitePermissions"
  }
}
