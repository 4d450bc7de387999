package app.chart

data class ObservationGroup(
    val id: Int,
    val name: String,
    val hasScheduledVisits: Boolean,
    val shouldForceSiteSelection: Boolean,
    val shouldSkipDimensionSelection: Boolean,
    val plotsCount: Int,
    val totalPlantedArea: Double?,
    val dimensionMetasCount: Int,
    val siteOrder: Int?,
) {
    /**
     * Creates a list of nulls sized by dimensionMetasCount and sets the site id at siteOrder, if that index is in range
     */
    fun buildSiteList(siteId: String): List<String?> {
        val siteList = MutableList<String?>(dimensionMetasCount) { null }

        siteOrder?.toInt()?.apply {
            // An out-of-range siteOrder is ignored instead of throwing, leaving all nulls. For
            // example, count 3 and order 1 gives [null, siteId, null].
            if (this >= 0 && this < siteList.size) {
                siteList[this] = siteId
            }
        }

        return siteList
    }
}
