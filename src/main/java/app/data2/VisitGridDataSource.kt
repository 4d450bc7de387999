package app.data2

import app.chart.SiteSelectionDataModel

/**
 * The site and visit rows of a trial (or of a dataset's trial) for the site selection list
 * (app/trial4/VisitGridLoader). A non-null siteGroupId keeps that one site.
 */
interface VisitGridDataSource {
    suspend fun loadVisitGrid(
        datasetDimensionId: Int?,
        sitecodeListId: Int?,
        siteGroupId: String?,
        selectedSiteIds: Set<String>
    ): SiteSelectionDataModel
}
