/*
 * Builds a DriverQuery and returns it as a ListenableQuery, so callers outside the module never
 * name the internal class; @JvmStatic exposes create as a static method to Java.
 */
package db.query

import database.CursorStep
import database.SqlDriver

public object QueryFactory {
  @JvmStatic
  public fun <T : Any> create(
    identifier: Int,
    queryKeys: Array<String>,
    driver: SqlDriver,
    fileName: String,
    label: String,
    query: String,
    mapper: (CursorStep) -> T,
  ): ListenableQuery<T> = DriverQuery(
    identifier = identifier,
    queryKeys = queryKeys,
    driver = driver,
    fileName = fileName,
    label = label,
    query = query,
    mapper = mapper,
  )
}
