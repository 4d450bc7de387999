package app.plot.filter

interface TrialDataSource {

    suspend fun loadAll(): LoadAllResult


    /**
     * Everything one loadAll call returns, grouped by entity type.
     */
    data class LoadAllResult(
        val trials: List<Trial>,
        val crops: List<Crop>,
        val sites: List<Site>,
        val partners: List<Partner>,
        val customers: List<Customer>,
        val visits: List<Visit>
    )
}
