package app.facts

import app.chart.DatasetWithDetails
import app.inappmessaging.storage.AnalyticsDao
import app.models.DatasetDimensionMeta
import app.models.PlotModel
import app.plot.filter.OverviewFilterModel
import app.repository2.SessionRepository
import app.trial3.PlotQueries
import kotlinx.datetime.Instant

/**
 * Fixed queries go through PlotQueries. Filtered or paged lookups go to SessionRepository.
 */
class PlotRepository2(
    private val queries: PlotQueries,
    private val dynamicQueryExecutor: SessionRepository,
) : AnalyticsDao {

    override fun collectAnalytics(
        trialId: Int,
        observationOrder: Int,
        templatePlot: PlotModel,
    ): Collection<Any> {
        return dynamicQueryExecutor.loadSessions(trialId, observationOrder, templatePlot)
    }

    override fun mapAnalytics(): Map<Any, Any?> {
        return dynamicQueryExecutor.buildSessionMap()
    }

    override fun countAnalytics(trialId: Int, dimensionsOrderToValueFilters: Map<Int, Any>): Int {
        return dynamicQueryExecutor.countSessions(trialId, dimensionsOrderToValueFilters)
    }

    /**
     * executeAsOne requires exactly one result row, and the count is narrowed to Int.
     */
    override fun countAnalyticsById(trialId: Int): Int {
        return queries.countForTrial(trialId).executeAsOne().toInt()
    }

    override fun replaceAnalyticsById(keyId: Int, limit: Int, page: Int) {
        queries.renumberPlots(page, keyId, limit)
    }

    override fun querySessions(trialId: Int, questionId: Int): Collection<Any> {
        return dynamicQueryExecutor.findSessions(trialId, questionId)
    }

    override fun getAnalyticsHandle(
        datasetWithDetails: DatasetWithDetails,
        templatePlot: PlotModel,
    ): Pair<String, DatasetWithDetails> {
        return dynamicQueryExecutor.syncSessions(datasetWithDetails, templatePlot)
    }

    override fun getDimensionValues(
        datasetId: Int,
        datasetDimensionMeta: DatasetDimensionMeta,
        dimensionsOrderToValueFilters: Map<Int, Any>,
    ): Map<Any, Any> {
        return dynamicQueryExecutor.getDimensionValues(datasetId, datasetDimensionMeta, dimensionsOrderToValueFilters)
    }

    override fun recordAnalytics(trialId: Int, datasetId: Int, sourceSiteId: String, newSiteId: String) {
        dynamicQueryExecutor.updateSession(trialId, datasetId, sourceSiteId, newSiteId)
    }

    /**
     * executeAsOne requires the query to return exactly one row. The result is that row's boolean.
     */
    override fun hasPlotsForDate(date: Instant): Boolean {
        return queries.hasPlotsForDate(date).executeAsOne()
    }

    override fun hasPendingPlots(): Boolean {
        return queries.hasPendingPlots().executeAsOne()
    }

    override fun listAnalyticsEntries(): List<String> {
        return queries.selectAllHistoryIds().executeAsList()
    }

    /**
     * Returns null when no plot has this id. Otherwise it returns trial id, dataset id and
     * expression, in that order.
     */
    override fun listAnalyticsByName(plotId: String) =
        queries.getPlotDetailsById(plotId).executeAsOneOrNull()?.let { details ->
            Triple(details.trialId, details.datasetId, details.expr)
        }

    override fun listAnalytics(): List<String> {
        return dynamicQueryExecutor.getAllSessions()
    }

    override fun listAnalyticsPage(
        trialId: Int,
        datasetId: Int,
        orderToDimensionMetaIds: Map<Int, Any>,
        siteId: String?,
    ): List<Any> {
        return dynamicQueryExecutor.getSessionsPage(trialId, datasetId, orderToDimensionMetaIds, siteId)
    }

    override fun addAll(values: Collection<PlotModel>) {
        dynamicQueryExecutor.saveAll(values)
    }

    override fun listAnalyticsById(
        datasetId: Int,
        orderToDimensionIds: Map<Int, Any>,
        siteId: String?,
        orderToDimensionMetaIds: Map<Int, Any>,
    ): List<Any> {
        return dynamicQueryExecutor.getSession(datasetId, orderToDimensionIds, siteId, orderToDimensionMetaIds)
    }

    override fun listAnalyticsKeys(trialId: Int, dimensionsPerOrder: Map<Int, Any>): List<Any> {
        return dynamicQueryExecutor.getAccessibleSessions(trialId, dimensionsPerOrder)
    }

    override fun queryAnalytics(siteOrderPerTrial: Map<Int, Any>): Map<Any, Any> {
        return dynamicQueryExecutor.getSessionNames(siteOrderPerTrial)
    }

    /**
     * Marks plots as preparing for sync across every trial.
     */
    override fun isAnalyticsReady() {
        queries.markPreparingForSync()
    }

    override fun setAnalyticsFlags(trialId: Int) {
        queries.markSyncedForTrial(trialId)
    }

    /**
     * Moves plots that are pending sync into the synced state.
     */
    override fun createAnalyticsHandle() {
        queries.markPendingSyncAsSynced()
    }

    /**
     * Same marking as isAnalyticsReady, but limited to one trial.
     */
    override fun prepareTrialForSync(trialId: Int) {
        queries.markPreparingForSyncForTrial(trialId)
    }

    override fun sumAnalytics(trialId: Int): List<String> {
        return dynamicQueryExecutor.syncPlotsOrder(trialId)
    }

    /**
     * All updates run in one transaction, so a failure leaves none applied. Rows are rewritten
     * with their isDeleted flag and are not removed.
     */
    override fun removeAnalyticsByIds(plots: Collection<PlotModel>) {
        queries.transaction {
            plots.forEach { item ->
                queries.updatePlot(
                    number = item.number,
                    rowPosition = item.rowPosition,
                    columnPosition = item.columnPosition,
                    state = item.state,
                    isDeleted = item.isDeleted,
                    id = item.id,
                )
            }
        }
    }

    /**
     * An empty collection still runs the query once. Larger inputs run it once per 500 ids, so
     * 1,001 ids make three calls.
     */
    override fun acceptAll(trialIdsToKeep: Collection<Int>) {
        if (trialIdsToKeep.isEmpty()) {
            queries.deleteByTrialIds(trialIdsToKeep)
            return
        }
        trialIdsToKeep.chunked(500).forEach { chunk ->
            queries.deleteByTrialIds(chunk)
        }
    }

    override fun updateAnalytics(
        trialId: Int,
        siteId: String,
        datasetId: Int,
        dimensionsToExclude: Map<Int, Any>,
    ): Int {
        return dynamicQueryExecutor.insertSession(trialId, siteId, datasetId, dimensionsToExclude)
    }

    override fun queryAnalyticsList(
        plotDatasetDetails: DatasetWithDetails,
        visibleDatasetDimensionMetas: List<DatasetDimensionMeta>,
        filter: OverviewFilterModel,
        isAscending: Boolean,
        searchQuery: String?,
        limit: Int,
    ): List<Any> {
        return dynamicQueryExecutor.queryDynamicData(
            plotDatasetDetails,
            visibleDatasetDimensionMetas,
            filter,
            isAscending,
            searchQuery,
            limit,
        )
    }
}
