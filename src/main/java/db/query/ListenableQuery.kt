/*
 * Adds listener registration to Query; Listener is a fun interface, so a lambda can implement it.
 */
package db.query

import database.CursorStep

public abstract class ListenableQuery<out T : Any>(
  mapper: (CursorStep) -> T,
) : Query<T>(mapper) {
  public abstract fun addListener(listener: Listener)

  public abstract fun removeListener(listener: Listener)

  public fun interface Listener {
    public fun onChange()
  }
}
