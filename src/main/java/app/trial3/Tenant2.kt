/*
 * Holds a tenant row with its Boolean flags, and a holder for the two adapters that map its Int id
 * to a Long column and its optional LocalDate expiry to text.
 */
package app.trial3

import kotlinx.datetime.LocalDate

import app.cash.sqldelight.ColumnAdapter

public data class Tenant2(
  public val id: Int,
  public val name: String,
  public val slug: String,
  public val expirationDate: LocalDate?,
  public val isFreeTrial: Boolean,
  public val sitesHaveLocation: Boolean,
  public val isPasswordLoginEnabled: Boolean,
  public val isSelectiveSyncEnabled: Boolean,
  public val isCountryAndRegionMandatoryForSites: Boolean,
) {
  // Text form carries the table's name.
  override fun toString(): String = "Tenant(id=$id, name=$name, slug=$slug, expirationDate=$expirationDate, " +
      "isFreeTrial=$isFreeTrial, sitesHaveLocation=$sitesHaveLocation, " +
      "isPasswordLoginEnabled=$isPasswordLoginEnabled, isSelectiveSyncEnabled=$isSelectiveSyncEnabled, " +
      "isCountryAndRegionMandatoryForSites=$isCountryAndRegionMandatoryForSites)"

  /**
   * The date adapter is non-null, so a null expirationDate cannot be passed through it.
   */
  public class TenantIdAdapters(
    public val idAdapter: ColumnAdapter<Int, Long>,
    public val expirationDateAdapter: ColumnAdapter<LocalDate, String>,
  )
}
