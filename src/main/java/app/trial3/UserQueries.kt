/*
 * Reads and writes the User table through a SqlDriver. Ids are Strings, so no adapters are needed.
 * selectAllUsers builds User2 objects by passing a constructor lambda to the generic mapped query.
 * upsertUser runs an update and an insert-or-ignore in one transaction and then notifies User
 * listeners.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.TransactionWithoutReturn
import app.cash.sqldelight.db.SqlDriver

public class UserQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun deleteAllUsers() {
    driver.execute(1860134850, """DELETE FROM User""", 0)
    notifyQueries(1860134850) { emitter -> emitter("User") }
  }

  public fun selectAllUsers(): Query<User2> = selectUsersMapped { id, name, email ->
    User2(
        id,
        name,
        email
    )
  }

  /**
   * Columns are read by position from SELECT *, so this assumes the table stores id, name and
   * email in that order. name may be null, while id and email are asserted non-null.
   */
  public fun <T : Any> selectUsersMapped(mapper: (id: String, name: String?, email: String) -> T):
      Query<T> = Query(-465721310, arrayOf("User"), driver, "User.sq", "get",
      "SELECT * FROM User") { cursor ->
  mapper(
    cursor.getString(0)!!,
    cursor.getString(1),
    cursor.getString(2)!!
  )}

  public fun upsertUser(
    name: String?,
    email: String,
    id: String,
  ) {
    transaction {
      upsertUserTransaction(this@UserQueries, name, email, id, this@transaction)
    }
    notifyQueries(-2139681948) { emitter -> emitter("User") }
  }

  private fun upsertUserTransaction(
    queries: UserQueries,
    name: String?,
    email: String,
    id: String,
    transaction: TransactionWithoutReturn,
  ) {
    queries.driver.execute(1054985749, """
    |UPDATE User SET name = ?, email = ? WHERE id = ?
    """.trimMargin(), 3, {
      // name is bound directly because it may be null. A null name writes NULL over the stored
      // name.
      bindString(0, name)
      val __email = email
      bindString(1, __email)
      val __id = id
      bindString(2, __id)
    })
    // Adds the user only when the update matched no row. For an existing id, the insert conflicts
    // with that row and is skipped.
    queries.driver.execute(1054985750, """
    |INSERT OR IGNORE INTO User (id, name, email) VALUES (?, ?, ?)
    """.trimMargin(), 3, {
      val __id = id
      bindString(0, __id)
      val __name = name
      bindString(1, __name)
      val __email = email
      bindString(2, __email)
    })
  }
}
