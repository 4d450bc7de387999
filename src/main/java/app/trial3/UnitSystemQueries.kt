/*
 * Runs the SQL for the UnitSystem table through the given SqlDriver: reading all rows, deleting
 * all or only unused ones, and inserting or renaming a unit system by id. Ids pass through the
 * adapters given at construction, the unit-system one for UnitSystem ids and the trial one for the
 * trial ids bound in the delete. Each write ends by notifying listeners on the UnitSystem table,
 * so Query objects from selectAll run again and see the change.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class UnitSystemQueries(
  driver: SqlDriver,
  private val UnitSystemAdapter: UnitSystem.IdAdapter,
  private val TrialAdapter: Trial.TrialAdapter,
) : TransacterImpl(driver) {
  public fun deleteAll() {
    // The number is the cache key for this statement, and no parameters are bound.
    driver.execute(558132218, "DELETE FROM UnitSystem", 0)
    notifyQueries(558132218) { emit ->
      emit("UnitSystem")
    }
  }

  // Deletes the unit systems that none of the given trials refers to.
  public fun deleteUnusedUnitSystems(id: Collection<Int>) {
    // Builds one ? placeholder per trial id, so three ids give (?, ?, ?).
    val placeholders = createArguments(id.size)
    // A null identifier keeps this statement out of the cache, since its text changes with the
    // list size.
    driver.execute(null, """
        |DELETE FROM UnitSystem
        |WHERE NOT EXISTS (
        |    SELECT 1
        |    FROM Trial
        |    WHERE Trial.unitSystemId = UnitSystem.id
        |      AND Trial.id IN $placeholders
        |)
        """.trimMargin(), id.size) {
      // Indexes follow placeholder order, and each id goes through the trial id adapter because
      // these are Trial ids.
      id.forEachIndexed { index, trialId ->
        bindLong(index, TrialAdapter.idAdapter.encode(trialId))
      }
    }
    notifyQueries(-836807608) { emit ->
      emit("UnitSystem")
    }
  }

  public fun selectAll(): Query<UnitSystem> = selectAllMapped(::UnitSystem)

  /**
   * Column 0 is the id, decoded through the adapter, and column 1 is the name; both are read as
   * non-null.
   */
  public fun <T : Any> selectAllMapped(mapper: (id: Int, name: String) -> T): Query<T> =
      Query(1994929754, arrayOf("UnitSystem"), driver, "UnitSystem.sq", "get", "SELECT * FROM UnitSystem") { cursor ->
    mapper(
      UnitSystemAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!
    )
  }

  // Renames the unit system, inserting it when it does not exist yet.
  public fun insertOrUpdate(
    name: String,
    id: Int,
  ) {
    // Updating first and then inserting with OR IGNORE covers both cases: an existing row is
    // renamed and the insert is skipped, while a missing row is untouched by the update and then
    // inserted.
    transaction {
      driver.execute(1023089229, "UPDATE UnitSystem SET name = ? WHERE id = ?", 2) {
        bindString(0, name)
        bindLong(1, UnitSystemAdapter.idAdapter.encode(id))
      }
      driver.execute(1023089230, "INSERT OR IGNORE INTO UnitSystem (id, name) VALUES (?, ?)", 2) {
        bindLong(0, UnitSystemAdapter.idAdapter.encode(id))
        bindString(1, name)
      }
    }
    // Runs after the transaction, so selectAll queries read the changed row again.
    notifyQueries(1046873500) { emit ->
      emit("UnitSystem")
    }
  }
}
