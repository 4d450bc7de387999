/*
 * Exposes the Plot table and plot sessions through the AnalyticsDao interface, so callers never
 * handle PlotQueries or SessionRepository themselves. Plain table work (counts, renumbering, sync
 * flags, row updates, deletes by trial) runs through the PlotQueries object, and everything with
 * filters, pages or maps goes to dynamicQueryExecutor. Most parameters arrive as star-projected
 * collections and are cast to the concrete types the delegate expects. The sync methods share
 * state only through the sync flags stored in the table, and getForSync turns the trials still due
 * for sync into request rows.
 */
package app.facts

import app.chart.DatasetWithDetails
import app.inappmessaging.storage.AnalyticsDao
import app.models.DatasetDimensionMetaModel
import app.models.PlotModel
import app.plot.filter.OverviewFilterModel
import app.repository2.SessionRepository
import app.trial3.PlotQueries
import kotlinx.datetime.Instant
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequestPlotAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestPlotAPIModel

/**
 * The class-wide suppression covers the generic casts below; such casts are not checked when they
 * run, so a map or list with the wrong element types passes through and fails only where the
 * delegate reads an entry.
 */
@Suppress("UNCHECKED_CAST")
class PlotRepository2(
    private val queries: PlotQueries,
    private val dynamicQueryExecutor: SessionRepository,
) : AnalyticsDao {

    // Nothing is cached in front of the Plot table; its queries' listeners are told to read again.
    override fun clearCache() = queries.notifyTable()

    override fun collectAnalytics(
        trialId: Int,
        observationOrder: Int,
        templatePlot: PlotModel,
    ): Collection<*> {
        // Returns whatever loadSessions gives for the trial, observation order and template plot,
        // without changing it.
        return dynamicQueryExecutor.loadSessions(trialId, observationOrder, templatePlot)
    }

    override fun mapAnalyticsAll(): Map<*, *> {
        return dynamicQueryExecutor.getSessionSummary()
    }

    override fun countAnalytics(trialId: Int, dimensionsOrderToValueFilters: Map<*, *>): Int {
        // The keys are dimension orders and the values are the filter strings to match; the count
        // comes straight from countSessions.
        return dynamicQueryExecutor.countSessions(trialId, dimensionsOrderToValueFilters as Map<Int, String>)
    }

    override fun countAnalyticsById(trialId: Int): Int {
        // countForTrial yields one Long row, narrowed to Int; executeAsOne expects exactly one
        // row.
        return queries.countForTrial(trialId).executeAsOne().toInt()
    }

    /**
     * Shifts the numbers of the trial's plots from startNumber on by delta.
     */
    override fun setAnalyticsFlags(trialId: Int, startNumber: Int, delta: Int) {
        queries.renumberPlots(delta, trialId, startNumber)
    }

    override fun queryAnalytics(trialId: Int, questionId: Map<*, *>, query: String?, extras: Map<*, *>): List<*> {
        // Both maps are cast unchecked: questionId to order-to-string filters and extras to
        // Int-to-Int entries, while a null query is passed on as is.
        return dynamicQueryExecutor.findSessions(trialId, questionId as Map<Int, String>, query, extras as Map<Int, Int>)
    }

    override fun getAnalyticsHandle(
        datasetWithDetails: DatasetWithDetails,
        templatePlot: PlotModel,
    ): Pair<Int, Int> {
        // The cast to Pair is checked when it runs, but its Int components are not, so a Pair of
        // other types fails only when a component is read as Int.
        @Suppress("UNCHECKED_CAST")
        return dynamicQueryExecutor.createSessionResult(datasetWithDetails, templatePlot) as Pair<Int, Int>
    }

    override fun mapAnalytics(
        datasetId: Int,
        datasetDimensionMeta: DatasetDimensionMetaModel,
        dimensionsOrderToValueFilters: Map<*, *>,
    ): Map<*, *> {
        // The filter map is keyed by dimension order, as it is in countAnalytics.
        return dynamicQueryExecutor.buildSessionMap(datasetId, datasetDimensionMeta, dimensionsOrderToValueFilters as Map<Int, String>)
    }

    override fun recordAnalytics(trialId: Int, datasetId: Int, sourceSiteId: String, newSiteId: String) {
        dynamicQueryExecutor.updateSession(trialId, datasetId, sourceSiteId, newSiteId)
    }

    override fun matches(date: Instant): Boolean {
        // True when the stored query finds a plot still pending sync before the given instant; the
        // query must return exactly one row.
        return queries.hasPendingSyncBeforeDate(date).executeAsOne()
    }

    override fun isAnalyticsReady(): Boolean {
        return queries.hasPendingSync().executeAsOne()
    }

    override fun listAnalyticsEntries(): List<String> {
        // Lists the history ids of every plot, in the order the query returns them.
        return queries.getAllHistoryIds().executeAsList()
    }

    /**
     * Returns null when no plot has this id; executeAsOneOrNull throws if more than one row
     * matches.
     */
    override fun getAnalyticsByName(plotId: String) =
        queries.getPlotDetailsById(plotId).executeAsOneOrNull()?.let { details ->
            Triple(details.trialId, details.datasetId, details.expr)
        }

    override fun listAnalyticsKeys(): List<*> {
        return dynamicQueryExecutor.getAllSessions()
    }

    override fun listAnalyticsPage(
        trialId: Int,
        datasetId: Int,
        orderToDimensionMetaIds: Map<*, *>,
        siteId: String?,
    ): List<*> {
        // The map is cast to dimension order to dimension meta id, and a null siteId is passed
        // through to getSessionsPage.
        return dynamicQueryExecutor.getSessionsPage(trialId, datasetId, orderToDimensionMetaIds as Map<Int, Int>, siteId)
    }

    /**
     * Read as getSessionsPage reads them: the site's dim column by its order, and the map keyed by
     * dimension order.
     */
    override fun listAnalyticsById(
        trialId: Int,
        siteDatasetDimensionMetaId: Int,
        dimensionMetaIds: Map<Int, Int>,
        siteId: String?,
    ): List<PlotModel> {
        // This overload shares getSessionsPage with listAnalyticsPage, and its result is cast
        // unchecked to List<PlotModel>.
        return dynamicQueryExecutor.getSessionsPage(trialId, siteDatasetDimensionMetaId, dimensionMetaIds, siteId) as List<PlotModel>
    }

    /**
     * Writes the plots with INSERT OR REPLACE, the same write as removeAnalytics.
     */
    override fun addAll(plots: Collection<PlotModel>) {
        dynamicQueryExecutor.deleteSessions(plots)
    }

    override fun removeAnalytics(values: Collection<*>) {
        // Removal and addAll both end in deleteSessions; only the cast differs.
        dynamicQueryExecutor.deleteSessions(values as Collection<PlotModel>)
    }

    override fun listAnalyticsById(trialId: Int): List<*> {
        return dynamicQueryExecutor.getSession(trialId)
    }

    override fun listAnalyticsFiltered(trialId: Int, dimensionsPerOrder: Map<*, *>): List<*> {
        // Each dimension order maps to the list of values a plot may match.
        return dynamicQueryExecutor.getSessionsByFilter(trialId, dimensionsPerOrder as Map<Int, List<String>>)
    }

    override fun mapAnalyticsByKey(siteOrderPerTrial: Map<*, *>): Map<*, *> {
        return dynamicQueryExecutor.mapSessions(siteOrderPerTrial as Map<Int, Int>)
    }

    override fun clearAnalytics() {
        // Marks plots of all trials as preparing for sync; trimAnalytics does the same for a
        // single trial.
        queries.markPreparingForSync()
    }

    override fun deleteAnalyticsById(trialId: Int) {
        // Marks the given trial's plots as synced.
        queries.markSyncedForTrial(trialId)
    }

    override fun closeAnalytics() {
        // Moves every plot that is pending sync to synced.
        queries.markPendingSyncAsSynced()
    }

    /**
     * Same marking as clearAnalytics, but limited to one trial.
     */
    override fun trimAnalytics(trialId: Int) {
        queries.markPreparingForSyncForTrial(trialId)
    }

    override fun listAnalyticsRange(trialId: Int, plotIndex: Int): Collection<*> {
        return dynamicQueryExecutor.getSessionRange(trialId, plotIndex)
    }

    override fun removeAnalyticsByIds(plots: Collection<*>) {
        // The updates share one transaction; an element that is not a PlotModel throws inside the
        // block, so none of the updates are kept.
        queries.transaction {
            plots.map { it as PlotModel }.forEach { item ->
                queries.updatePlot(
                    number = item.number,
                    rowPosition = item.rowPosition,
                    columnPosition = item.columnPosition,
                    state = item.state,
                    is_deleted = item.isDeleted,
                    id = item.id,
                )
            }
        }
    }

    override fun acceptAll(results: Collection<*>) {
        val trialIdsToKeep = results.map { it as Int }
        // An empty list still makes one call, with the empty list.
        if (trialIdsToKeep.isEmpty()) {
            queries.deleteByTrialIds(trialIdsToKeep)
            return
        }
        // Otherwise the ids go to deleteByTrialIds 500 at a time, so 1,200 ids make three calls
        // (500, 500, 200).
        trialIdsToKeep.chunked(500).forEach { chunk ->
            queries.deleteByTrialIds(chunk)
        }
    }

    override fun deleteByTrialIds(trialIds: List<Int>) {
        // Passes the whole list in one query, with no chunking, unlike acceptAll.
        queries.deleteInTrials(trialIds)
    }

    override fun sumAnalytics(
        trialId: Int,
        siteId: String,
        datasetId: Int,
        dimensionsToExclude: Map<*, *>,
    ): Int {
        // Returns the Int that insertSession gives for the trial, site and dataset, with the
        // excluded values keyed by dimension order.
        return dynamicQueryExecutor.insertSession(trialId, siteId, datasetId, dimensionsToExclude as Map<Int, List<String>>)
    }

    override fun queryAnalyticsList(
        plotDatasetDetails: DatasetWithDetails,
        visibleDatasetDimensionMetas: List<*>,
        filter: OverviewFilterModel,
        isAscending: Boolean,
        searchQuery: String?,
        limit: Int,
    ): List<*> {
        // Only the visible metas list is cast; the filter, sort direction, search text and limit
        // are passed to syncSessions unchanged.
        return dynamicQueryExecutor.syncSessions(
            plotDatasetDetails,
            visibleDatasetDimensionMetas as List<DatasetDimensionMetaModel>,
            filter,
            isAscending,
            searchQuery,
            limit,
        )
    }

    /**
     * The v2 request's plot rows (one trial at a time), in the v1 request's type: the same fields.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getForSync() = queries.getTrialIdsForSync().executeAsList()
        .flatMap { dynamicQueryExecutor.getSession(it) as List<SyncTrialRequestPlotAPIModel> }
        .map {
            // Fields are passed by position, so this order must match
            // SyncDataRequestPlotAPIModel's parameters, or fields of the same type would swap
            // without a compile error; a row that is not a SyncTrialRequestPlotAPIModel throws
            // here, when its fields are first read.
            SyncDataRequestPlotAPIModel(
                it.id, it.referenceDimensionId, it.name, it.hasCustomName, it.number, it.columnPosition, it.rangePosition,
                it.isDeleted, it.historyId, it.isCreatedOnDevice, it.length, it.dimensions, it.trialId, it.treatmentId,
            )
        }
}
