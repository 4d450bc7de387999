/*
 * Holds one row of an id paired with a nullable text value.
 */
package app.trial3

data class GetTrialScheduledDateValues(
  val id: Int,
  val NULLIF: String?,
)
