package app.facts

import app.chart.DimensionInfoForFilter
import app.chart.SiteNameAndLocationModel
import app.chart.SourceSiteModel
import app.inappmessaging.storage.CounterDao
import app.trial3.DatasetDimensionMeta2
import app.trial3.DatasetDimensionMetaLimit2
import app.trial3.DatasetDimensionMetaLimitQueries
import app.trial3.DatasetDimensionMetaQueries

internal class DatasetRepository(
    private val queries: DatasetDimensionMetaQueries,
    private val limitQueries: DatasetDimensionMetaLimitQueries
) : CounterDao {
    override fun replaceAll(values: List<DatasetDimensionMeta2>) {
        values.forEach { dim ->
            queries.insertDatasetDimensionMeta(dim.id, dim.order, dim.internalOrder, dim.visibility, dim.isRequired, dim.isShouldBeUsedForPlot, dim.isShouldAllowCreation, dim.datasetId, dim.dimensionMetaId)
            dim.limits.forEach {
                // Each limit is inserted right after its dimension and is tied to it through
                // dim.id.
                limitQueries.insertLimit(it.id, it.nameOverride, it.isOptional, dim.id, it.dimensionId)
            }
        }
    }

    override fun queryCountsByNames(dimensionIds: List<String>): Map<String, List<Int>> {
        // Ids are queried in batches of 500
        val rows = if (dimensionIds.isEmpty()) {
            emptyList()
        } else {
            dimensionIds.chunked(500).flatMap { ids -> limitQueries.selectForSync(ids).executeAsList() }
        }
        // Every matching meta id is kept, in query order. Requested ids with no rows get no key.
        return rows.groupBy({ it.dimensionId }, { it.datasetDimensionMetaId })
    }

    override fun queryCountsByIds(trialIds: List<Int>): Map<Int, Int> {
        val rows = if (trialIds.isEmpty()) {
            emptyList()
        } else {
            trialIds.chunked(500).flatMap { ids -> queries.selectMetaLimitsForTrials(ids).executeAsList() }
        }
        // When a (datasetId, dimensionId) pair repeats, only the last row's count is kept, so it
        // is multiplied in once.
        val counts = rows.associate { (it.datasetId to it.dimensionId) to it.count.toInt() }
        // Multiply the counts of all dimensions belonging to the same dataset
        val result = mutableMapOf<Int, Int>()
        // Pairs are folded per dataset, starting from 1. For example, dataset 7 with counts 2 and
        // 3 gives 6. A dataset with no rows gets no key. The product is Int arithmetic and wraps
        // on overflow.
        counts.forEach { (key, count) ->
            result[key.first] = count * (result[key.first] ?: 1)
        }
        return result
    }

    override fun queryCountsByPairs(datasetDimensionMetaIds: Collection<Int>, dimensionIds: Collection<String>): Map<String, String> {
        val rows = if (dimensionIds.isEmpty()) {
            emptyList()
        } else {
            // Only dimensionIds is split into batches; every batch receives the full
            // datasetDimensionMetaIds collection. An empty dimensionIds returns an empty map
            // without querying.
            dimensionIds.chunked(500).flatMap { ds -> limitQueries.selectLimits(datasetDimensionMetaIds, ds).executeAsList() }
        }
        // Rows with a null or blank override are dropped, so the `!!` below cannot fail. If a
        // dimensionId repeats, the last override wins.
        return rows
            .filter { !it.nameOverride.isNullOrBlank() }
            .associate { it.dimensionId to it.nameOverride!! }
    }

    override fun updateCount(trialId: Int, dimensionId: String, count: Int) {
        limitQueries.insertLimitsFromDimension(dimensionId, trialId, count)
    }

    override fun listCountsByIds(datasetIds: Collection<Int>): List<DatasetDimensionMeta2> {
        // Fetch dimensions and pair them with their limits
        val dimensionRows = if (datasetIds.isEmpty()) {
            emptyList()
        } else {
            datasetIds.chunked(500).flatMap { ids -> queries.selectFullByDatasetIdsWithLimits(ids).executeAsList() }
        }
        // Repeated ids collapse to one entry. The result keeps the order in which each id first
        // appears.
        val dimensions = dimensionRows
            .associate { it.id to DatasetDimensionMeta2(
                it.id,
                it.order,
                it.internalOrder,
                it.visibility,
                it.required,
                it.shouldBeUsedForPlot,
                it.shouldAllowCreation,
                it.datasetId,
                it.dimensionMetaId,
                emptyList()
            ) }
        val limitRows = if (dimensions.keys.isEmpty()) {
            emptyList()
        } else {
            dimensions.keys.chunked(500).flatMap { ids -> limitQueries.selectForDatasetDimensionMetas(ids).executeAsList() }
        }
        val limits = limitRows
            .groupBy({ it.datasetDimensionMetaId }, { DatasetDimensionMetaLimit2(it.id, it.nameOverride, it.isOptional, it.dimensionId) })

        // Dimensions with no limit rows get an empty list instead of being dropped.
        return dimensions.map { (id, value) ->
            value.copy(limits = limits[id].orEmpty())
        }
    }

    override fun listCountsFiltered(
        trialId: Int,
        relevantDimensions: Collection<String>,
        plotDimensionMetaIds: Set<Int>
    ): List<DimensionInfoForFilter> {
        val rows = if (relevantDimensions.isEmpty()) {
            emptyList()
        } else {
            relevantDimensions.chunked(500).flatMap { ids -> queries.selectWithLimits(trialId, ids).executeAsList() }
        }
        return rows
            .map { dim ->
                DimensionInfoForFilter(
                    datasetDimensionMetaId = dim.dimensionMetaId,
                    dimensionMetaName = dim.dimensionMetaName,
                    isUsedForPlot = plotDimensionMetaIds.contains(dim.dimensionMetaId),
                    isOptional = dim.isOptional,
                    datasetDimensionId = dim.dimensionId,
                    datasetDimensionName = dim.dimensionName,
                    datasetId = dim.datasetId,
                    datasetOrder = dim.datasetOrder,
                    datasetDimensionMetaOrder = dim.datasetDimensionMetaOrder
                )
            }
    }

    override fun queryAllCounts(): Map<Int, List<Int>> {
        return queries.selectAllValidDimensions()
            .executeAsList()
            .groupBy { it.datasetId }
            .mapValues { (_, values) -> values.map { it.dimensionId } }
    }

    override fun updateCounts(trialId: Int, datasetId: Int, dimensionId: String) {
        val ids = queries.selectInternalOrders(trialId, datasetId).executeAsList()
        // New limits take consecutive ids after the current maximum
        var maxId = limitQueries.selectMaxId().executeAsOne().maxId ?: 0
        ids.forEach {
            limitQueries.insertLimit(++maxId, null, false, it, dimensionId)
        }
    }

    override fun sumCounts(datasetId: Int, dimensionMetaId: Int): Int {
        return queries.selectCountByDatasetDimensionMeta(datasetId, dimensionMetaId).executeAsOne().toInt()
    }

    override fun queryCountMap(): Map<Pair<Int, String>, Triple<Int, Int, Int>> {
        return queries.selectDimensionMetaOrdersForTrials()
            .executeAsList()
            .groupBy({ (it.datasetId to it.dimensionId) }, { it })
            .mapValues {
                Triple(
                    it.value.first().datasetDimensionMetaId,
                    it.value.first().dimensionMetaId,
                    it.value.first().order
                )
            }
    }

    override fun queryCountsMapById(trialId: Int): Map<String, Int> {
        return queries.selectDimensionMetaOrders(trialId)
            .executeAsList()
            .associate { (it.dimensionId to it.count.toInt()) }
    }

    override fun listCountsById(trialId: Int): List<SiteNameAndLocationModel> {
        return queries.selectDoubleRows(trialId)
            .executeAsList()
            .map { SiteNameAndLocationModel(it.name, it.latitude, it.longitude) }
    }

    override fun queryCountsForId(dimensionMetaId: Int): Map<Int, String> {
        return queries.selectByDimensionMeta(dimensionMetaId)
            .executeAsList()
            .associate { (it.dimensionMetaId to it.dimensionId) }
    }

    override fun queryCountsMapByIds(datasetIds: Collection<Int>): Map<Pair<Int, String>, Int> {
        return queries.selectByIds(datasetIds)
            .executeAsList()
            .groupBy({ (it.datasetId to it.dimensionId) }, { it })
            .mapValues { it.value.first().id }
    }

    override fun queryCountsMapForId(trialId: Int): Map<Int, String> {
        return queries.selectDimensionMetaIds(trialId)
            .executeAsList()
            .associate { (it.datasetId to it.dimensionId) }
    }

    override fun queryCountsMapByKeys(masterDatasetIds: List<Int>): Map<Pair<Int, String>, Int> {
        val rows = if (masterDatasetIds.isEmpty()) {
            emptyList()
        } else {
            masterDatasetIds.chunked(500).flatMap { ids -> queries.selectSitesByIds(ids).executeAsList() }
        }
        return rows
            .groupBy({ (it.datasetId to it.dimensionId) }, { it })
            .mapValues { it.value.first().id }
    }

    override fun getAll(): List<DatasetDimensionMeta2> {
        return queries.selectAllWithLimits()
            .executeAsList()
            .groupBy({ it.id }, { it })
            .map { (_, value) ->
                DatasetDimensionMeta2(
                    id = value.first().id,
                    order = value.first().order,
                    internalOrder = value.first().internalOrder,
                    visibility = value.first().visibility,
                    isRequired = value.first().isRequired,
                    isShouldBeUsedForPlot = value.first().isUsedForPlot,
                    isShouldAllowCreation = value.first().isAllowCreation,
                    datasetId = value.first().datasetId,
                    dimensionMetaId = value.first().dimensionMetaId,
                    limits = value.filter { it.datasetDimensionMetaId != null }
                        .map { DatasetDimensionMetaLimit2(it.idOverride!!, it.nameOverride, it.isOptional!!, it.dimensionId!!) }
                )
            }
    }

    override fun hasCount(id: Int): Boolean {
        return queries.newCountQuery(id).executeAsOne()
    }

    override fun resetCounts(datasetId: Int, siteId: Int, newSiteId: String) {
        val ids = queries.selectSiteDimensionMetas(siteId, datasetId).executeAsList()
        // New limits take consecutive ids after the current maximum
        var maxId = limitQueries.selectMaxId().executeAsOne().maxId ?: 0
        ids.forEach { id ->
            limitQueries.insertLimit(++maxId, null, false, id, newSiteId)
        }
    }

    override fun getCountOrNull(id: Int): Int? {
        return queries.selectDatasetDimensionMetaCount(id).executeAsOneOrNull()
    }

    override fun queryCountsSnapshot(): Map<Int, List<String>> {
        return queries.selectOptionalDimensions()
            .executeAsList()
            .groupBy({ it.datasetId }, { it })
            .mapValues { it.value.map { site -> site.dimensionId } }
    }

    override fun listCountsForGroup(trialId: Int): List<SourceSiteModel> {
        return queries.selectByTrialAndName(trialId)
            .executeAsList()
            .map { SourceSiteModel(it.id, it.name, it.countryId) }
    }

    override fun countById(datasetId: Int): Int {
        return queries.selectCountsForDataset(datasetId).executeAsOne().toInt()
    }

    override fun acceptAll(trialIdsToKeep: Collection<Int>) {
        // `chunked` on an empty collection gives no chunks. Without this branch, neither delete
        // would run for an empty keep-list.
        if (trialIdsToKeep.isEmpty()) {
            limitQueries.deleteByTrialId(trialIdsToKeep)
            queries.deleteNotInTrials(trialIdsToKeep)
            return
        }
        trialIdsToKeep.chunked(500).forEach {
            // Within each batch, limits are deleted before the dimension rows.
            limitQueries.deleteByTrialId(it)
            queries.deleteNotInTrials(it)
        }
    }
}
