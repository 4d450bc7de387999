/*
 * Pairs a site name with a required latitude and longitude.
 */
package app.chart

data class SiteNameAndLocationModel(
    val name: String,
    val latitude: Double,
    val longitude: Double
)
