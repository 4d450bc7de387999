/*
 * Holds one source site option whose country id may be null.
 */
package app.trial3

data class SourceSiteOption(
  val id: String,
  val name: String,
  val countryId: Int?,
) {
  override fun toString(): String = "GetSourceSiteOptions(id=$id, name=$name, countryId=$countryId)"
}
