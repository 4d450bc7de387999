/*
 * Stores dataset dimension metas and their limits through two query objects, one for the metas and
 * one for their limits, and exposes them through CounterDao. The write path inserts a meta row
 * before the limits that point at it. New limits get ids counted on from the current maximum.
 * Deletes always clear limits before metas. The read path runs a query and reshapes its rows into
 * models or maps. Id lists arrive untyped and are cast. An empty list skips the database, and
 * longer lists go out in batches of 500 whose rows are concatenated.
 */
package app.facts

import app.chart.DimensionInfoForFilter
import app.chart.SiteNameAndLocationModel
import app.chart.SourceSiteModel
import app.inappmessaging.storage.CounterDao
import app.models.DatasetDimensionMetaLimitModel
import app.models.DatasetDimensionMetaModel
import app.trial3.DatasetDimensionMetaLimitQueries
import app.trial3.DatasetDimensionMetaQueries

internal class DatasetRepository(
    private val queries: DatasetDimensionMetaQueries,
    private val limitQueries: DatasetDimensionMetaLimitQueries
) : CounterDao {
    /**
     * Casts every item to DatasetDimensionMetaModel, so a foreign element throws
     * ClassCastException after earlier items were already inserted. Each meta row is inserted
     * before its limits, and every limit is stored with the meta's id as its owner.
     */
    override fun replaceAll(items: List<*>) {
        items.map { it as DatasetDimensionMetaModel }.forEach { dim ->
            queries.insertEntity(dim.id, dim.order, dim.internalOrder, dim.visibility, dim.isRequired, dim.shouldBeUsedForPlot, dim.shouldAllowCreation, dim.datasetId, dim.dimensionMetaId)
            dim.limits.forEach {
                limitQueries.insertLimit(it.id, it.nameOverride, it.isOptional, dim.id, it.dimensionId)
            }
        }
    }

    /**
     * Maps each dimension id to the meta ids whose limits reference it, in the row order of the
     * concatenated batches. For example, rows (d1, 5), (d2, 5) and (d1, 9) give d1 to [5, 9] and
     * d2 to [5]. An empty input yields an empty map without a query.
     */
    override fun queryCountsByNames(names: List<*>): Map<String, List<Int>> {
        val dimensionIds = names.map { it as String }
        // Ids are queried in batches of 500
        val rows = if (dimensionIds.isEmpty()) {
            emptyList()
        } else {
            dimensionIds.chunked(500).flatMap { ids -> limitQueries.selectForSync(ids).executeAsList() }
        }
        return rows.groupBy({ it.dimensionId }, { it.datasetDimensionMetaId })
    }

    /**
     * For example, rows (dataset 7, meta 1, count 3), (7, 2, 4) and (8, 3, 5) give 7 to 12 and 8
     * to 5. A dataset with no rows is absent rather than mapped to 1. Counts are narrowed with
     * toInt before multiplying, so a product above Int.MAX_VALUE wraps.
     */
    override fun queryCountsByIds(ids: List<*>): Map<Int, Int> {
        val trialIds = ids.map { it as Int }
        val rows = if (trialIds.isEmpty()) {
            emptyList()
        } else {
            trialIds.chunked(500).flatMap { ids -> queries.getNonPlotCombinationsCountForTrials(ids).executeAsList() }
        }
        // When a (datasetId, dataset dimension meta id) pair repeats, only the last row's count is
        // kept, so it is multiplied in once.
        val counts = rows.associate { (it.datasetId to it.id) to it.count.toInt() }
        // Multiply the counts of all dimensions belonging to the same dataset
        val result = mutableMapOf<Int, Int>()
        counts.forEach { (key, count) ->
            result[key.first] = count * (result[key.first] ?: 1)
        }
        return result
    }

    /**
     * Only the dimension ids are batched; the full meta id list goes into every batch's query.
     * Rows with a null or blank override are dropped. When one dimension id remains on several
     * rows, the last override wins.
     */
    override fun queryCountsByPairs(ids: Collection<*>, keys: Collection<*>): Map<String, String> {
        val datasetDimensionMetaIds = ids.map { it as Int }
        val dimensionIds = keys.map { it as String }
        val rows = if (dimensionIds.isEmpty()) {
            emptyList()
        } else {
            dimensionIds.chunked(500).flatMap { batch -> limitQueries.selectLimits(datasetDimensionMetaIds, batch).executeAsList() }
        }
        return rows
            .filter { !it.nameOverride.isNullOrBlank() }
            .associate { it.dimensionId to it.nameOverride!! }
    }

    /**
     * The query takes the dimension id first, then the trial id and the meta id, which differs
     * from the order of this method's parameters.
     */
    override fun updateCount(trialId: Int, dimensionId: String, dimensionMetaId: Int) {
        limitQueries.insertLimitsFromDimension(dimensionId, trialId, dimensionMetaId)
    }

    /**
     * Builds each meta with an empty limit list, then fetches limits for the collected meta ids
     * and attaches them with copy, so metas without limits keep an empty list. A repeated meta id
     * keeps the last row's values, and the output follows the order in which ids were first seen.
     */
    override fun listCountsByIds(ids: Collection<*>): List<DatasetDimensionMetaModel> {
        val datasetIds = ids.map { it as Int }
        // Fetch dimensions and pair them with their limits
        val dimensionRows = if (datasetIds.isEmpty()) {
            emptyList()
        } else {
            datasetIds.chunked(500).flatMap { ids -> queries.getEntriesForDatasets(ids).executeAsList() }
        }
        val dimensions = dimensionRows
            .associate { it.id to DatasetDimensionMetaModel(
                it.id,
                it.order,
                it.internalOrder,
                it.visibility,
                it.isRequired,
                it.shouldBeUsedForPlot,
                it.shouldAllowCreation,
                it.datasetId,
                it.dimensionMetaId,
                emptyList()
            ) }
        // Limits are fetched only for metas found above, so an empty result never reaches the
        // limit table.
        val limitRows = if (dimensions.keys.isEmpty()) {
            emptyList()
        } else {
            dimensions.keys.chunked(500).flatMap { ids -> limitQueries.selectForDatasetDimensionMetas(ids).executeAsList() }
        }
        val limits = limitRows
            .groupBy({ it.datasetDimensionMetaId }, { DatasetDimensionMetaLimitModel(it.id, it.nameOverride, it.isOptional, it.dimensionId) })

        return dimensions.map { (id, value) ->
            value.copy(limits = limits[id].orEmpty())
        }
    }

    /**
     * The plot flag comes from whether the row's dimension meta id is in filter, not from a stored
     * column. filter is turned into a set so each lookup is constant time. Empty keys return an
     * empty list without a query.
     */
    override fun listCountsFiltered(
        trialId: Int,
        keys: Collection<*>,
        filter: Set<*>
    ): List<DimensionInfoForFilter> {
        val relevantDimensions = keys.map { it as String }
        val plotDimensionMetaIds = filter.map { it as Int }.toSet()
        val rows = if (relevantDimensions.isEmpty()) {
            emptyList()
        } else {
            relevantDimensions.chunked(500).flatMap { ids -> queries.getTrialDimensionsForFiltering(trialId, ids).executeAsList() }
        }
        return rows
            .map { dim ->
                DimensionInfoForFilter(
                    dimensionMetaId = dim.dimensionMetaId,
                    dimensionMetaName = dim.dimensionMetaName,
                    shouldBeUsedForPlot = plotDimensionMetaIds.contains(dim.dimensionMetaId),
                    isOptional = dim.isOptional,
                    dimensionId = dim.dimensionId,
                    dimensionName = dim.dimensionName,
                    datasetId = dim.datasetId,
                    datasetOrder = dim.datasetOrder,
                    datasetDimensionMetaOrder = dim.datasetDimensionMetaOrder
                )
            }
    }

    /**
     * Groups rows by dataset id and keeps only their dimension ids in row order; datasets without
     * rows do not appear.
     */
    override fun queryAllCounts(): Map<Int, List<String>> {
        return queries.getAllValidDimension()
            .executeAsList()
            .groupBy { it.datasetId }
            .mapValues { (_, values) -> values.map { it.dimensionId } }
    }

    /**
     * For example, with a current maximum id of 41 and two candidate metas, the new limits get ids
     * 42 and 43. With an empty limit table, numbering starts at 1. Each new limit has no name
     * override, is not optional and points at dimensionId.
     */
    override fun updateCounts(trialId: Int, dimensionMetaId: Int, dimensionId: String) {
        val ids = queries.getCandidatesToAddDimension(trialId, dimensionMetaId).executeAsList()
        // New limits take consecutive ids after the current maximum
        var maxId = limitQueries.selectMaxId().executeAsOne().MAX ?: 0
        ids.forEach {
            limitQueries.insertLimit(++maxId, null, false, it, dimensionId)
        }
    }

    /**
     * The internal order of the dataset's dimension meta with this dimension meta id.
     */
    override fun sumCounts(datasetId: Int, dimensionMetaId: Int): Int {
        // executeAsOne throws when the query yields no row or several.
        return queries.getSiteDatasetDimensionMeta(datasetId, dimensionMetaId).executeAsOne()
    }

    /**
     * Keyed by dataset id and dimension meta id; the value holds trial id, internal order and
     * whether the meta is used for plots. When a key repeats, the first row wins.
     */
    override fun queryCountMap(): Map<Pair<Int, Int>, Triple<Int, Int, Boolean>> {
        return queries.getDimensionMetaOrdersForTrials()
            .executeAsList()
            .groupBy({ (it.id to it.dimensionMetaId) }, { it })
            .mapValues {
                Triple(
                    it.value.first().trialId,
                    it.value.first().internalOrder,
                    it.value.first().shouldBeUsedForPlot
                )
            }
    }

    /**
     * Required non-plot dataset dimension meta id to its count of dimension limits.
     */
    override fun queryCountsMapById(datasetId: Int): Map<Int, Int> {
        // Counts are narrowed with toInt, and a repeated meta id keeps its last row.
        return queries.getRequiredDimensionsCountPerDatasetDimensionMeta(datasetId)
            .executeAsList()
            .associate { (it.id to it.count.toInt()) }
    }

    override fun listCountsById(datasetId: Int): List<SiteNameAndLocationModel> {
        return queries.getSitesWithLocationInDataset(datasetId)
            .executeAsList()
            .map { SiteNameAndLocationModel(it.name, it.latitude, it.longitude) }
    }

    /**
     * Plot dimension meta id to its internal order in the dataset.
     */
    override fun queryCountsForId(datasetId: Int): Map<Int, Int> {
        // A repeated dimension meta id keeps the last row's order, unlike the first-wins maps in
        // this class.
        return queries.getPlotDimensionMetaIdAndOrderForDataset(datasetId)
            .executeAsList()
            .associate { (it.dimensionMetaId to it.internalOrder) }
    }

    /**
     * Keyed by trial id and plot dimension meta id; the value is the meta's internal order. When a
     * key repeats, the first row wins.
     */
    override fun queryCountsMapByIds(ids: Collection<*>): Map<Pair<Int, Int>, Int> {
        // The ids are not batched: the whole list goes into one query, and an empty list is still
        // sent.
        return queries.getDimensionMetaOrdersInPlotDimensions(ids.map { it as Int })
            .executeAsList()
            .groupBy({ (it.trialId to it.dimensionMetaId) }, { it })
            .mapValues { it.value.first().internalOrder }
    }

    /**
     * Every dimension meta id of the dataset to its internal order.
     */
    override fun queryCountsMapForId(datasetId: Int): Map<Int, Int> {
        return queries.getAllDatasetDimensionMetasForDataset(datasetId)
            .executeAsList()
            .associate { (it.dimensionMetaId to it.internalOrder) }
    }

    /**
     * Keyed by dataset id and trial id; the value is the internal order of the dataset's site
     * dimension meta. When a key repeats, the first row wins.
     */
    override fun queryCountsMapByKeys(keys: List<*>): Map<Pair<Int, Int>, Int> {
        // Batches are concatenated before grouping, so the first-wins rule applies across batches
        // as well as within them.
        val masterDatasetIds = keys.map { it as Int }
        val rows = if (masterDatasetIds.isEmpty()) {
            emptyList()
        } else {
            masterDatasetIds.chunked(500).flatMap { ids -> queries.getSiteDimensionOrderForDatasets(ids).executeAsList() }
        }
        return rows
            .groupBy({ (it.id to it.trialId) }, { it })
            .mapValues { it.value.first().internalOrder }
    }

    /**
     * Groups rows by meta id and reads the meta fields from the first row of each group, producing
     * one model per meta in first-seen order. Only rows with a non-null datasetDimensionMetaId
     * become limits, so a group without such rows gets an empty list. The !! calls throw if id_,
     * isOptional or dimensionId is null on such a row.
     */
    override fun getAll(): List<DatasetDimensionMetaModel> {
        return queries.getWithLimits()
            .executeAsList()
            .groupBy({ it.id }, { it })
            .map { (_, value) ->
                DatasetDimensionMetaModel(
                    id = value.first().id,
                    order = value.first().order,
                    internalOrder = value.first().internalOrder,
                    visibility = value.first().visibility,
                    isRequired = value.first().isRequired,
                    shouldBeUsedForPlot = value.first().shouldBeUsedForPlot,
                    shouldAllowCreation = value.first().shouldAllowCreation,
                    datasetId = value.first().datasetId,
                    dimensionMetaId = value.first().dimensionMetaId,
                    limits = value.filter { it.datasetDimensionMetaId != null }
                        .map { DatasetDimensionMetaLimitModel(it.id_!!, it.nameOverride, it.isOptional!!, it.dimensionId!!) }
                )
            }
    }

    override fun hasCount(id: Int): Boolean {
        return queries.queryDatasetHasOptionalDimensions(id).executeAsOne()
    }

    /**
     * Uses the same id scheme as updateCounts. Every meta found gets one non-optional limit
     * without override that points at newSiteId.
     */
    override fun resetCounts(trialId: Int, dimensionMetaId: Int, newSiteId: String) {
        val ids = queries.getSiteDatasetDimensionMetasInTrial(dimensionMetaId, trialId).executeAsList()
        // New limits take consecutive ids after the current maximum
        var maxId = limitQueries.selectMaxId().executeAsOne().MAX ?: 0
        ids.forEach { id ->
            limitQueries.insertLimit(++maxId, null, false, id, newSiteId)
        }
    }

    override fun getCountOrNull(id: Int): Int? {
        // Returns null when the query yields no row.
        return queries.getSiteOrder(id).executeAsOneOrNull()
    }

    override fun queryCountsSnapshot(): Map<Int, List<String>> {
        // Reshapes the rows like queryAllCounts does: rows are grouped by dataset id and reduced
        // to their dimension ids.
        return queries.optionalDimensions()
            .executeAsList()
            .groupBy({ it.datasetId }, { it })
            .mapValues { it.value.map { site -> site.dimensionId } }
    }

    override fun listCountsForGroup(datasetId: Int): List<SourceSiteModel> {
        return queries.getSourceSiteOptions(datasetId)
            .executeAsList()
            .map { SourceSiteModel(it.id, it.name, it.countryId) }
    }

    override fun countById(datasetId: Int): Int {
        return queries.getDimensionMetaCounts(datasetId).executeAsOne().toInt()
    }

    /**
     * Limits are deleted first, since they carry the ids of the metas they belong to.
     */
    override fun clear() {
        limitQueries.deleteAll()
        queries.deleteAll()
    }

    /**
     * Each batch of up to 500 ids runs the limit delete and then the meta delete before the next
     * batch starts. With no ids, both deletes still run once with an empty list instead of being
     * skipped.
     */
    override fun acceptAll(results: Collection<*>) {
        val trialIdsToKeep = results.map { it as Int }
        if (trialIdsToKeep.isEmpty()) {
            limitQueries.deleteByTrialId(trialIdsToKeep)
            queries.deleteNotInTable(trialIdsToKeep)
            return
        }
        trialIdsToKeep.chunked(500).forEach {
            limitQueries.deleteByTrialId(it)
            queries.deleteNotInTable(it)
        }
    }

    /**
     * The whole list goes to each table in a single call without batching, limits before metas.
     */
    override fun deleteByTrialIds(trialIds: List<Int>) {
        limitQueries.deleteInTrials(trialIds)
        queries.deleteInTrials(trialIds)
    }
}
