/*
 * Builds SQL text for a native database to summarise trial progress. It finds which datasets are
 * plot, site or master datasets, counts plots per trial and site, counts scheduled observations
 * and visits, and counts plots that fall outside trait limits. Every table and column name comes
 * from the injected DatabaseInformationProvider, and a per-dimension plot column is formed by
 * appending an internal order number to a shared prefix. Each public method runs its query through
 * NativeDatabaseWrapper and hands the Outcome to transform, which maps a success or logs an
 * AnalyticEvent and returns an empty or zero fallback. getPlotCounts depends on
 * getSiteOrderForPlots, which calls getMasterDatasetIds first, so one plot count issues three
 * queries.
 */
package com.elberix.evrivel.quicktrialscore.trial

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticEvent
import com.elberix.evrivel.quicktrialscore.analytics.TaskLoggingAnalyticService
import com.elberix.evrivel.quicktrialscore.utils.DatabaseInformationProvider
import com.elberix.evrivel.quicktrialscore.utils.DisabledPlotsQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.IntType
import com.elberix.evrivel.quicktrialscore.utils.MasterDatasetQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.NativeDatabaseWrapper
import com.elberix.evrivel.quicktrialscore.utils.ObservationCountQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.Outcome
import com.elberix.evrivel.quicktrialscore.utils.PlotCountQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.QueryHelper
import com.elberix.evrivel.quicktrialscore.utils.ReqQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.SiteOrderQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.StringType
import com.elberix.evrivel.quicktrialscore.utils.VisitCountQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.toPair

/**
 * Reads every table and column name once at construction; the provider itself is not kept as a
 * property, so only the names captured here are used.
 */
internal class DefaultTrialManager(
        databaseInformationProvider: DatabaseInformationProvider,
        private val databaseWrapper: NativeDatabaseWrapper,
        private val analytic: TaskLoggingAnalyticService
) : TrialManager {

    /*************** table names ************************/
    private val plotTableName =
            databaseInformationProvider.plotTableName
    /**
     * All table names below are interpolated unquoted into query text, so each must already be a
     * valid SQL identifier.
     */
    private val datasetTableName =
            databaseInformationProvider.datasetTableName
    private val datasetDimensionMetaTableName =
            databaseInformationProvider.datasetDimensionMetaTableName
    private val datasetDimensionMetaLimitTableName =
            databaseInformationProvider.datasetDimensionMetaLimitTableName
    private val dimensionMetaTableName =
            databaseInformationProvider.dimensionMetaTableName
    private val scheduledVisitTableName =
            databaseInformationProvider.scheduledVisitTableName
    private val scheduledVisitObservationTableName =
            databaseInformationProvider.scheduledVisitObservationTableName
    private val brameTorTableName =
            databaseInformationProvider.brameTorTableName
    private val visitTableName =
            databaseInformationProvider.visitTableName
    private val dimensionTableName =
            databaseInformationProvider.dimensionTableName
    private val traitLimitTableName =
            databaseInformationProvider.traitLimitTableName

    /************** field names **********************/
    private val idColumn = databaseInformationProvider.idFieldName
    private val datasetIdColumn = databaseInformationProvider.datasetIdFieldName
    private val trialIdColumn = databaseInformationProvider.trialIdFieldName
    private val dimensionMetaIdColumn = databaseInformationProvider.dimensionMetaIdFieldName
    private val dimensionMetaSlugColumn = databaseInformationProvider.dimensionMetaSlugFieldName
    private val useForPlotColumn = databaseInformationProvider.datasetDimensionMetaUseForPlotFieldName
    private val orderColumn = databaseInformationProvider.orderFieldName
    private val internalOrderColumn = databaseInformationProvider.internalOrderFieldName
    /**
     * Column-name prefix for plot dimensions: appending a dimension's internal order, for example
     * 2, gives the plot column that holds that dimension's value.
     */
    private val dimensionPattern = databaseInformationProvider.dimensionFieldsPattern
    private val dimensionIdColumn = databaseInformationProvider.dimensionIdFieldName
    private val datasetDimensionMetaIdColumn = databaseInformationProvider.datasetDimensionMetaIdFieldName
    private val optionalColumn = databaseInformationProvider.optionalFieldName
    private val requiredColumn = databaseInformationProvider.requiredFieldName
    private val scheduledVisitIdColumn = databaseInformationProvider.scheduledVisitIdFieldName
    private val brameTorIdColumn = databaseInformationProvider.brameTorIdFieldName
    private val brameTorDerivedColumn = databaseInformationProvider.brameTorDerivedFieldName
    private val siteIdColumn = databaseInformationProvider.siteIdFieldName
    private val deletedColumn = databaseInformationProvider.deletedFieldName
    private val minVisitsColumn = databaseInformationProvider.minVisitsFieldName
    
    /**
     * Returns the distinct ids of datasets that have at least one dimension meta flagged for
     * plots, or an empty set if the query fails.
     */
    override fun getPlotDatasetIds(trialIds: List<String>) = transform(
        databaseWrapper.executeQuery(getPlotDatasetQuery(trialIds), StringType),
        { it.toSet() },
        emptySet(),
        { AnalyticEvent.getPlotDatasetIdsError(trialIds, it) }
    )
    
    /**
     * Returns the distinct ids of datasets that have a dimension meta with the 'site' slug, or an
     * empty set if the query fails.
     */
    override fun getSiteDatasetIds(trialIds: List<String>) = transform(
        databaseWrapper.executeQuery(getSiteDatasetQuery(trialIds), StringType),
        { it.toSet() },
        emptySet(),
        { AnalyticEvent.getSiteDatasetIdsError(trialIds, it) }
    )
    
    /**
     * distinctBy keeps the first row per trial, and the query orders rows by dataset order and
     * then id. For example, plot datasets A with order 2 and B with order 1 in trial T give T to
     * B.
     */
    override fun getMasterDatasetIds(trialIds: List<String>) = transform(
        databaseWrapper.executeQuery(getMasterDatasetQuery(trialIds), MasterDatasetQueryResultType),
        { list -> list.distinctBy { it.trialId }.associate { it.trialId to it.datasetId } },
        emptyMap(),
        { AnalyticEvent.getMasterDatasetIdsError(trialIds, it) }
    )
    
    override fun getPlotCounts(trialIds: List<String>): Map<Pair<String, String?>, Int> {
        // Builds one CASE branch per trial, so each plot row resolves to the value of its own
        // trial's site column. For example, the pair (T1, 2) gives "when plot.trial = T1 then
        // plot.<prefix>2", and rows from trials with no site order fall through to else null.
        val caseStatement = getSiteOrderForPlots(trialIds).joinToString(
            prefix = "case ",
            postfix = " else null end",
            separator = " "
        ) {
            "when $plotTableName.$trialIdColumn = ${it.first} then " +
                "$plotTableName.$dimensionPattern${it.second}"
        }
        
        // Groups by trial and resolved site value, so a key's second element is null for plots
        // whose trial has no site dimension in its master dataset.
        val query = "select $plotTableName.$trialIdColumn, ($caseStatement), count(*) from $plotTableName " +
            "where $plotTableName.$trialIdColumn in (${trialIds.getCommaSeparatedStrings()}) group by 1, 2"
        
        return transform(
            databaseWrapper.executeQuery(query, PlotCountQueryResultType),
            { list -> list.map { it.toPair() }.toMap() },
            emptyMap(),
            { AnalyticEvent.getPlotsCountError(trialIds, it) }
        )
    }
    
    override fun getNonPlotCombinationCounts(trialIds: List<String>): Map<String, Int> {
        // count over the limit's dimension id counts only matched rows, so a required meta with no
        // non-optional limits still yields a row, with count 0, because of the left join below.
        val select = "select $datasetDimensionMetaTableName.$datasetIdColumn, " +
            "$datasetDimensionMetaTableName.$idColumn, count($datasetDimensionMetaLimitTableName.$dimensionIdColumn)"
        val joinDatasetDimensionMeta = QueryHelper.getJoinClause(
            datasetTableName,
            listOf(idColumn to "$datasetDimensionMetaTableName.$datasetIdColumn")
        )
        val joinDimensionMeta = QueryHelper.getJoinClause(
            dimensionMetaTableName,
            listOf(idColumn to "$datasetDimensionMetaTableName.$dimensionMetaIdColumn")
        )
        val joinDatasetDimensionMetaLimit = QueryHelper.getJoinClause(
            datasetDimensionMetaLimitTableName,
            listOf(
                datasetDimensionMetaIdColumn to "$datasetDimensionMetaTableName.$idColumn",
                optionalColumn to "0"
            )
        )
        // Keeps required, non-plot metas that are not the site dimension. A null slug is admitted
        // explicitly, because "!= 'site'" alone evaluates to unknown for null and would drop those
        // rows.
        val whereStatement = "where $datasetDimensionMetaTableName.$requiredColumn and " +
            "not $datasetDimensionMetaTableName.$useForPlotColumn and " +
            "($dimensionMetaTableName.$dimensionMetaSlugColumn is null or " +
            "$dimensionMetaTableName.$dimensionMetaSlugColumn != 'site') " +
            "and $datasetTableName.$trialIdColumn in (${trialIds.getCommaSeparatedStrings()})"
        
        val query = """
            $select from $datasetDimensionMetaTableName
            $joinDatasetDimensionMeta
            $joinDimensionMeta
            left $joinDatasetDimensionMetaLimit
            $whereStatement
            group by 1,2
        """
        
        // Keys each count by dataset id and dataset dimension meta id; a failed query leaves this
        // map empty, so the method then returns an empty map.
        val groupedCombinations: Map<Pair<String, String>, Int> = transform(
            databaseWrapper.executeQuery(query, ReqQueryResultType),
            { list ->
                list.map { res -> Pair(res.datasetId, res.datasetDimensionMetaId) to res.count }.toMap()
            },
            emptyMap<Pair<String, String>, Int>(),
            { AnalyticEvent.getNonPlotCombinationCountsError(trialIds, it) }
        )
        
        val datasetCombinationCount = mutableMapOf<String, Int>()
        
        // Multiplies the limit counts of a dataset's metas to get its number of value
        // combinations. For example, metas with 3 and 4 allowed values give 12, and any meta with
        // 0 makes the whole dataset 0.
        groupedCombinations.forEach {
            datasetCombinationCount[it.key.first] = datasetCombinationCount[it.key.first]
                ?.times(it.value)
                ?: it.value
        }
        
        return datasetCombinationCount
    }
    
    override fun getObservationCount(trialIds: List<String>) : Multimap<Pair<String, String?>, Pair<String, Int>> {
        // Has two branches joined by union all. The first counts observations per trial, scheduled
        // visit and dataset, joining only non-derived brameTor rows. The second covers only trials
        // with no scheduled visits, counting all their brameTor rows per dataset with a null visit
        // id.
        val query = "select $scheduledVisitTableName.$trialIdColumn, " +
            "$scheduledVisitObservationTableName.$scheduledVisitIdColumn, " +
            "$brameTorTableName.$datasetIdColumn, count(*) from $scheduledVisitObservationTableName " +
            QueryHelper.getJoinClause(
                scheduledVisitTableName,
                listOf(idColumn to "$scheduledVisitObservationTableName.$scheduledVisitIdColumn")
            ) + " " +
            QueryHelper.getJoinClause(
                brameTorTableName,
                listOf(
                    idColumn to "$scheduledVisitObservationTableName.$brameTorIdColumn",
                    brameTorDerivedColumn to "0"
                )
            ) +
            " where $scheduledVisitTableName.$trialIdColumn in (${trialIds.getCommaSeparatedStrings()}) " +
            "group by 1, 2, 3 union all " +
            "select $datasetTableName.$trialIdColumn, null, " +
            "$brameTorTableName.$datasetIdColumn, count(*) from $brameTorTableName " +
            QueryHelper.getJoinClause(
                datasetTableName,
                listOf(idColumn to "$brameTorTableName.$datasetIdColumn")
            ) +
            " where $datasetTableName.$trialIdColumn in (${trialIds.getCommaSeparatedStrings()}) " +
            "and not exists (select 1 from $scheduledVisitTableName " +
            "where $scheduledVisitTableName.$trialIdColumn = $datasetTableName.$trialIdColumn) " +
            "group by 1,2,3"
        
        // Groups the rows by their (trial, scheduled visit) key and collects each key's (dataset,
        // count) pairs, so one key can hold several datasets.
        return transform(
            databaseWrapper.executeQuery(query, ObservationCountQueryResultType),
            { list ->
                Multimap(
                    list.map { it.toPair() }
                        .groupBy({ it.first }, { it.second })
                )
            },
            Multimap(mapOf()),
            { AnalyticEvent.getObservationCountError(trialIds, it) }
        )
    }
    
    /**
     * The left join keeps scheduled visits that have no visits, giving them a null site and a
     * count of 0. The where clause lets those null rows through but drops deleted visits, and
     * grouping by scheduled visit and site yields one row per site visited.
     */
    override fun getVisitsCount(trialIds: List<String>) = transform(
        databaseWrapper.executeQuery(
            "select $scheduledVisitTableName.$idColumn, $scheduledVisitTableName.$minVisitsColumn, " +
                "$visitTableName.$siteIdColumn, count($visitTableName.$idColumn) from $scheduledVisitTableName " +
                "left " +
                QueryHelper.getJoinClause(
                    visitTableName,
                    listOf(scheduledVisitIdColumn to "$scheduledVisitTableName.$idColumn")
                ) +
                " where $scheduledVisitTableName.$trialIdColumn in (${trialIds.getCommaSeparatedStrings()}) " +
                "and ($visitTableName.$idColumn is null " +
                "or not $visitTableName.$deletedColumn) " +
                "group by 1, 3",
            VisitCountQueryResultType
        ),
        { it },
        emptyList(),
        { AnalyticEvent.getVisitsCountError(trialIds, it) }
    )
    
    override fun getDisabledPlotsCount(
        trialId: String,
        datasetId: String,
        scheduledVisitId: String,
        siteId: String
    ): Int {

        // Walks from the scheduled visit through observations, brameTor rows, trait limits,
        // dimensions and dimension metas to the dataset dimension metas of datasets in the same
        // trial. Each row names a limited dimension id, a brameTor id, the dataset and the
        // internal order of its plot column. siteId is not used here; it filters only the later
        // plot counts.
        val query = "select $dimensionTableName.$idColumn, $brameTorTableName.$idColumn, " +
            "$datasetDimensionMetaTableName.$datasetIdColumn, $datasetDimensionMetaTableName.$internalOrderColumn " +
            "from $scheduledVisitTableName " +
            QueryHelper.getJoinClause(
                scheduledVisitObservationTableName,
                listOf(scheduledVisitIdColumn to "$scheduledVisitTableName.$idColumn")
            ) + " " +
            QueryHelper.getJoinClause(
                brameTorTableName,
                listOf(idColumn to "$scheduledVisitObservationTableName.$brameTorIdColumn")
            ) + " " +
            QueryHelper.getJoinClause(
                traitLimitTableName,
                listOf(brameTorIdColumn to "$brameTorTableName.$idColumn")
            ) + " " +
            QueryHelper.getJoinClause(
                dimensionTableName,
                listOf(idColumn to "$traitLimitTableName.$dimensionIdColumn")
            ) + " " +
            QueryHelper.getJoinClause(
                dimensionMetaTableName,
                listOf(idColumn to "$dimensionTableName.$dimensionMetaIdColumn")
            ) + " " +
            QueryHelper.getJoinClause(
                datasetDimensionMetaTableName,
                listOf(dimensionMetaIdColumn to "$dimensionMetaTableName.$idColumn")
            ) + " " +
            QueryHelper.getJoinClause(
                datasetTableName,
                listOf(
                    idColumn to "$datasetDimensionMetaTableName.$datasetIdColumn",
                    trialIdColumn to "\"$trialId\""
                )
            ) +
            " where $scheduledVisitTableName.$trialIdColumn = \"$trialId\" " +
            "and $scheduledVisitTableName.$idColumn = \"$scheduledVisitId\" " +
            "and $datasetTableName.$idColumn = \"$datasetId\""

        // A failed query yields no fields, so the method returns 0 without issuing any count
        // query.
        val fields = transform(
            databaseWrapper.executeQuery(query, DisabledPlotsQueryResultType),
            { it },
            emptyList(),
            { AnalyticEvent.getDisabledPlotsError(trialId, scheduledVisitId, siteId, it) }
        )
        
        // combining the fields by dataset ids and measurement ids (to avoid duplicates), but keeping the order position of the fields
        val datasetEntityIdsMap: MutableMap<Pair<String, String>, MutableMap<Int, MutableList<String>>> = mutableMapOf()
        fields.forEach {
            val key = Pair(it.datasetId, it.measurementId)
            // Rows (D, M, 1, a), (D, M, 1, b) and (D, M, 3, c) become {(D, M): {1: [a, b], 3:
            // [c]}}. A seeded list gets its first id appended at once, so no order list stays
            // empty.
            datasetEntityIdsMap[key] = (datasetEntityIdsMap[key] ?: mutableMapOf(it.order to mutableListOf()))
                .apply {
                    this[it.order] = (this[it.order] ?: mutableListOf()).apply {
                        this.add(it.dimensionId)
                    }
                }
        }
        
        // Issues two queries per dataset and measurement key, one for the site order and one for
        // the count, and sums the per-key counts.
        return datasetEntityIdsMap.map { mapEntry ->
            val siteDimensionMeta = "select $internalOrderColumn from $datasetDimensionMetaTableName " +
                "where $datasetIdColumn = \"${mapEntry.key.first}\" and " +
                "$dimensionMetaIdColumn = ( " +
                "select $idColumn from $dimensionMetaTableName " +
                "where $dimensionMetaSlugColumn = \"site\")"
            
            // Falls back to order 0 when the dataset has no site meta or the query fails, so the
            // site filter then reads the prefix-plus-0 column.
            val siteOrder = transform(
                databaseWrapper.executeQuery(siteDimensionMeta, IntType),
                { it.firstOrNull() ?: 0 },
                0,
                { AnalyticEvent.getSiteOrderError(mapEntry.key.first, it) }
            )
            
            // Continuing the example, the clauses become "<prefix>1 not in (a, b)" and "<prefix>3
            // not in (c)". Joined with "or", a plot counts when any limited dimension value lies
            // outside its allowed ids.
            val whereClauses = mutableListOf<String>()
            mapEntry.value
                .filter { it.value.isNotEmpty() }
                .forEach {
                    whereClauses.add(
                        "$plotTableName.$dimensionPattern${it.key} not in (${it.value.getCommaSeparatedStrings()})"
                    )
                }
            
            // Counts only non-deleted plots of this dataset whose site column equals siteId; the
            // or-joined clauses are wrapped in parentheses so they do not escape the preceding
            // "and" filters.
            val disabledPlotsCountQuery = "select count(*) from $plotTableName " +
                "where $plotTableName.$datasetIdColumn = " +
                "\"${mapEntry.key.first}\" and not $plotTableName.$deletedColumn and " +
                "$plotTableName.$dimensionPattern${siteOrder} = \"$siteId\"" +
                " and (${whereClauses.joinToString(" or ")})"
            
            // Returns 0 for this key when the count query fails or returns no rows.
            transform(
                databaseWrapper.executeQuery(disabledPlotsCountQuery, IntType),
                { it.firstOrNull() ?: 0 },
                0,
                { AnalyticEvent.getCountDisabledPlotsError(mapEntry.key.first, siteId, siteOrder, it) }
            )
        }.sum()
    }
    
    private fun getSiteOrderForPlots(
        trialIds: List<String>
    ): List<Pair<String, Int>> {
        // Takes site orders only from each trial's master dataset. If the master lookup fails, the
        // id list below is empty.
        val masterDatasetsIds = getMasterDatasetIds(trialIds).values
        val query = "select $datasetTableName.$trialIdColumn, $datasetDimensionMetaTableName.$internalOrderColumn " +
            "from $datasetDimensionMetaTableName " +
            QueryHelper.getJoinClause(
                dimensionMetaTableName,
                listOf(idColumn to "$datasetDimensionMetaTableName.$dimensionMetaIdColumn")
            ) + " " +
            QueryHelper.getJoinClause(
                datasetTableName,
                listOf(idColumn to "$datasetDimensionMetaTableName.$datasetIdColumn")
            ) +
            " where $dimensionMetaTableName.$dimensionMetaSlugColumn = 'site' " +
            "and $datasetIdColumn in (${masterDatasetsIds.getCommaSeparatedStrings()})"
        
        // Each row becomes a (trialId, internal order) pair that feeds one CASE branch in
        // getPlotCounts.
        return transform(
            databaseWrapper.executeQuery(query, SiteOrderQueryResultType),
            { list ->
                list.map { it.toPair() }
            },
            emptyList(),
            { AnalyticEvent.getSiteOrderForPlotsError(trialIds, it) }
        )
    }
    
    private fun getPlotDatasetQuery(trialIds: List<String>) =
        "select distinct " +
            "$datasetTableName.$idColumn from $datasetTableName " +
            QueryHelper.getJoinClause(
                datasetDimensionMetaTableName,
                listOf(datasetIdColumn to "$datasetTableName.$idColumn")
            ) +
            " where $datasetDimensionMetaTableName.$useForPlotColumn and " +
            "$datasetTableName.$trialIdColumn in (${trialIds.getCommaSeparatedStrings()})"
    
    private fun getSiteDatasetQuery(trialIds: List<String>): String {
        
        return "select distinct $datasetTableName.$idColumn from $datasetTableName " +
            QueryHelper.getJoinClause(
                datasetDimensionMetaTableName,
                listOf(datasetIdColumn to "$datasetTableName.$idColumn")
            ) + " " +
            QueryHelper.getJoinClause(
                dimensionMetaTableName,
                listOf(idColumn to "$datasetDimensionMetaTableName.$dimensionMetaIdColumn")
            ) +
            " where $dimensionMetaTableName.$dimensionMetaSlugColumn = 'site' and " +
            "$datasetTableName.$trialIdColumn in (${trialIds.getCommaSeparatedStrings()})"
    }
    
    /**
     * The join condition useForPlot = 1 limits rows to plot datasets, and the ordering is what
     * lets getMasterDatasetIds keep the first row per trial.
     */
    private fun getMasterDatasetQuery(trialIds: List<String>): String =
        "select $datasetTableName.$trialIdColumn, $datasetTableName.$idColumn from $datasetTableName " +
            QueryHelper.getJoinClause(
                datasetDimensionMetaTableName,
                listOf(
                    useForPlotColumn to "1",
                    datasetIdColumn to "$datasetTableName.$idColumn"
                )
            ) +
            " where $datasetTableName.$trialIdColumn in (${trialIds.getCommaSeparatedStrings()}) " +
            "order by $datasetTableName.$orderColumn , $datasetTableName.$idColumn"
    
    /**
     * Wraps each id in double quotes for an in-list; for example, [a, b] becomes "a","b". An empty
     * iterable yields nothing between the parentheses.
     */
    private fun Iterable<String>.getCommaSeparatedStrings() = this.joinToString(",") { "\"$it\"" }

    // Maps a successful query result, or logs the failure and returns the fallback value
    private fun <T, V> transform(
        outcome: Outcome<List<T>>,
        mapper: (List<T>) -> V,
        failedResult: V,
        event: (String) -> AnalyticEvent
    ): V {
        if (outcome.isSuccess) {
            // A success without a payload is treated as an empty list, so the mapper always
            // receives a list.
            return mapper(outcome.getOrNull() ?: emptyList())
        }
        // The failure message, or "no message" when there is none, is passed to the caller's event
        // builder before the fallback is returned.
        analytic.log(event(outcome.throwableOrNull?.message ?: "no message"))
        return failedResult
    }
}
