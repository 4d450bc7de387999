/*
 * Data class for a site's string id and name; countryId may be null.
 */
package app.chart

data class SourceSiteModel(
    val id: String,
    val name: String,
    val countryId: Int?
)
