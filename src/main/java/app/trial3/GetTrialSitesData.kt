/*
 * Holds one trial site row with optional coordinates and optional customer and partner details.
 */
package app.trial3

data class GetTrialSitesData(
  public val siteId: String,
  public val trialId: Int,
  public val siteName: String,
  public val latitude: Double?,
  public val longitude: Double?,
  public val customerId: Int?,
  public val customerName: String?,
  public val partnerId: Int?,
  public val partnerName: String?,
)
