package app.chart

/**
 * All the data needed for creating a site
 */
data class SiteCreationInputModel(
    val trialId: Int,
    val name: String,
    val dimensionMetaId: Int,
    val datasetDimensionMetaOrder: Int,
    val latitude: Double?,
    val longitude: Double?,
    val partnerId: Int?,
    val customerId: Int?,
    val countryId: Int?,
    val sourceSiteId: String
)
