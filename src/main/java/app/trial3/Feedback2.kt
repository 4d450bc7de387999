/*
 * Models one feedback record with its sync state and creation time, and nests the adapter bundle
 * that maps both to string columns.
 */
package app.trial3

import kotlinx.datetime.Instant
import app.cash.sqldelight.ColumnAdapter
import app.models.SyncState

data class Feedback2(
  val id: String,
  val message: String,
  val userEmail: String,
  val state: SyncState,
  val createdTimestamp: Instant,
) {
  /**
   * The output names the class Feedback, not Feedback2.
   */
  override fun toString(): String =
      "Feedback(id=$id, message=$message, userEmail=$userEmail, state=$state, createdTimestamp=$createdTimestamp)"

  class FeedbackAdapters(
    val stateAdapter: ColumnAdapter<SyncState, String>,
    val createdTimestampAdapter: ColumnAdapter<Instant, String>,
  )
}
