package app.chart

import app.models.CountryModel
import app.models.CustomerModel
import app.models.PartnerModel

/**
 * All data needed for site creation.
 */
data class SiteCreationDataModel(
    val siteHasLocation: Boolean,
    val isCountryMandatory: Boolean,
    val siteDimensionMetaId: Int,
    val siteDatasetDimensionMetaOrder: Int,
    val partners: List<PartnerModel>,
    val customers: List<CustomerModel>,
    val countries: List<CountryModel>,
    val sourceSiteOptions: List<SourceSiteModel>,
    val otherSites: List<SiteNameAndLocationModel>,
)
