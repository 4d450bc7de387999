/*
 * Wraps a single adapter mapping an Int tenant id to Long.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

public class TenantIdAdapterHolder(
  public val tenantIdAdapter: ColumnAdapter<Int, Long>,
)
