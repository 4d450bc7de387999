package app.chart

import app.models.BrameTorModel
import app.models.DatasetModel
import app.mapping.DatasetDimensionMetaMapping

data class DatasetWithDetails(
    val dataset: DatasetModel,
    val datasetDimensionMetaToDimensionMetas: List<DatasetDimensionMetaMapping>,
    val measurementMetas: List<BrameTorModel>
)
{
    // One entry per dimension meta: the site id for site dimensions, null for all others
    fun mapToSiteValues (siteID: String?): List<String?> {
        // Output keeps mapping order; three metas with only the second a site give [null, siteID,
        // null].
        return datasetDimensionMetaToDimensionMetas.map { if (it.dimensionMeta.isSite) siteID else null }
    }
}
