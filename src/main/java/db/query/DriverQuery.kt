/*
 * Runs one SQL string through a SqlDriver and registers listeners on the driver under a fixed set
 * of query keys; the constructor mapper goes to the Query base class, while execute takes its own
 * per-call mapper.
 */
package db.query

import database.CursorStep
import database.QueryResult
import database.SqlDriver

internal class DriverQuery<out T : Any>(
  private val identifier: Int,
  private val queryKeys: Array<String>,
  private val driver: SqlDriver,
  private val fileName: String,
  private val label: String,
  private val query: String,
  mapper: (CursorStep) -> T,
) : ListenableQuery<T>(mapper) {
  override fun <R> execute(mapper: (CursorStep) -> QueryResult<R>): QueryResult<R> =
    driver.executeQuery(identifier, query, mapper, 0, null)

  override fun addListener(listener: ListenableQuery.Listener) {
    driver.addListener(*queryKeys, listener = listener)
  }

  override fun removeListener(listener: ListenableQuery.Listener) {
    driver.removeListener(*queryKeys, listener = listener)
  }

  /**
   * Shown as fileName:label in the error messages Query builds from $this.
   */
  override fun toString(): String = "$fileName:$label"
}
