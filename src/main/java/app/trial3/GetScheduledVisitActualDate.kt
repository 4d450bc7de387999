/*
 * Holds a scheduled visit id together with its IFNULL string.
 */
package app.trial3

public data class GetScheduledVisitActualDate(
  public val scheduledVisitId: Int,
  public val IFNULL: String,
)
