/*
 * Base for queries: subclasses supply execute, and the list and single-row helpers walk the cursor
 * with the stored mapper.
 */
package db.query

import database.CursorStep
import database.QueryResult

public abstract class Query<out T : Any>(
  public val mapper: (CursorStep) -> T,
) {
  public fun executeAsList(): List<T> = execute { cursor ->
    val result = mutableListOf<T>()

    // Stops at the first next() that reports false; an empty result yields an empty list.
    while (cursor.next().value) {
      result += mapper(cursor)
    }

    QueryResult.Value(result)
  }.value

  public fun executeAsOne(): T = executeAsOneOrNull()
    ?: throw NullPointerException("ResultSet returned null for $this")

  public fun executeAsOneOrNull(): T? = execute { cursor ->
    if (!cursor.next().value) {
      return@execute QueryResult.Value<T?>(null)
    }

    val mapped = mapper(cursor)

    // A second row makes check throw IllegalStateException; zero rows give null, which
    // executeAsOne turns into NullPointerException.
    check(!cursor.next().value) { "ResultSet returned more than 1 row for $this" }

    QueryResult.Value<T?>(mapped)
  }.value

  /** Execute, process results using [mapper], and return the result to the caller. */
  public abstract fun <R> execute(mapper: (CursorStep) -> QueryResult<R>): QueryResult<R>
}
