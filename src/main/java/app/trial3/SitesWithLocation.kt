/*
 * Holds a named site's coordinates and prints them under a query-result name.
 */
package app.trial3

data class SitesWithLocation(
  val name: String,
  val latitude: Double,
  val longitude: Double,
) {
  override fun toString(): String =
      "GetSitesWithLocationInDataset(name=$name, latitude=$latitude, longitude=$longitude)"
}
