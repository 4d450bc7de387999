/*
 * Holds a per-trial row with a site, a minimum visit count and a Long count.
 */
package app.trial3

data class GetVisitCountForTrials(
  val id: Int,
  val siteId: String?,
  val minVisitsCount: Int,
  val COUNT: Long,
)
