/*
 * Holds one tenant's app version status row; its adapter maps app_version between Int and stored
 * Long.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

data class AppVersionStatus(
  val tenant: String,
  val status: String,
  val grace_period_end: Long?,
  val app_version: Int,
) {
  public class AppVersionStatusAdapter(
    val appVersionAdapter: ColumnAdapter<Int, Long>,
  )
}
