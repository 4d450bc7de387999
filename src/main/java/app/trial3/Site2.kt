/*
 * Row type for a site keyed by a dimension id, with optional coordinates and owner ids. Its nested
 * holder supplies Int-to-Long adapters for the three integer id columns.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

data class Site(
  public val dimensionId: String,
  public val latitude: Double?,
  public val longitude: Double?,
  public val partnerId: Int?,
  public val customerId: Int?,
  public val countryId: Int?,
  public val sourceSiteId: String?,
) {

  class GetSitesAdapters(
    public val partnerIdAdapter: ColumnAdapter<Int, Long>,
    public val customerIdAdapter: ColumnAdapter<Int, Long>,
    public val countryIdAdapter: ColumnAdapter<Int, Long>,
  )
}
