package app.plot

/**
 * The plot grid picker's pages (GridDataBuilder): one grid per site, or one grid without a site.
 */
class GridData(val sites: List<SiteGridDataModel>)
