package app.chart

/**
 * All data needed for site creation.
 */
data class SiteCreationDataModel(
    val siteHasLocation: Boolean,
    val isCountryMandatory: Boolean,
    val siteDimensionMetaId: Int,
    val siteDatasetDimensionMetaOrder: Int,
    val partners: List<Partner>,
    val customers: List<Customer>,
    val countries: List<Country>,
    val sourceSiteOptions: List<SourceSiteOption>,
    val otherSites: List<DimensionWithMetadata>,
)
