/*
 * Builds SQL text from the table and field names that databaseInformationProvider supplies, and
 * runs it through databaseWrapper to answer two questions about a dataset. The first is which
 * brameTor and dimension trait-limit pairs apply, together with their internal order. The second
 * is which plots fall outside a set of enabled dimensions. Both queries embed ids as double-quoted
 * literals with any inner quotes doubled. Every result passes through the private transform
 * helper, which returns the rows on success or logs an analytic event and returns an empty list on
 * failure, so callers never receive a query error.
 */
package com.elberix.evrivel.quicktrialscore.traitLimit

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticEvent
import com.elberix.evrivel.quicktrialscore.analytics.TaskLoggingAnalyticService
import com.elberix.evrivel.quicktrialscore.utils.DatabaseInformationProvider
import com.elberix.evrivel.quicktrialscore.utils.NativeDatabaseWrapper
import com.elberix.evrivel.quicktrialscore.utils.Outcome
import com.elberix.evrivel.quicktrialscore.utils.QueryHelper
import com.elberix.evrivel.quicktrialscore.utils.StringType
import com.elberix.evrivel.quicktrialscore.utils.TraitLimitQueryResult
import com.elberix.evrivel.quicktrialscore.utils.TraitLimitQueryResultType

/**
 * Keeps no mutable state between calls; each call builds its query from scratch.
 */
internal class DefaultTraitLimitHandler(
    private val databaseInformationProvider: DatabaseInformationProvider,
    private val databaseWrapper: NativeDatabaseWrapper,
    private val analytic: TaskLoggingAnalyticService
) : TraitLimitHandler {

    /**
     * Selects each distinct brameTor id, dimension id and internal order from the trait limit
     * table, joined through the dimension, brameTor, dimension meta and dataset dimension meta
     * tables. It keeps only rows whose brameTor belongs to datasetId.
     */
    override fun getTraitLimits(datasetId: String): List<TraitLimitQueryResult> {
        with(databaseInformationProvider) {
            // Double quotes inside the id are doubled so it stays a single quoted value
            val escapedDatasetId = datasetId.replace("\"", "\"\"")

            val brameTorNameWithOrderField =
                "${traitLimitTableName}.${brameTorIdFieldName}"
            val dimensionNameWithOrderField =
                "${traitLimitTableName}.${dimensionIdFieldName}"

            val internalOrderFieldWithTableName =
                "${datasetDimensionMetaTableName}.${internalOrderFieldName}"
            val brameTorJoinClause = QueryHelper.getJoinClause(
                tableName = brameTorTableName,
                criteria = listOf(Pair(idFieldName, "$traitLimitTableName.$brameTorIdFieldName"))
            )
            val dimensionJoinClause = QueryHelper.getJoinClause(
                tableName = dimensionTableName,
                criteria = listOf(Pair(idFieldName, "$traitLimitTableName.$dimensionIdFieldName"))
            )
            val dimensionMetaJoinClause = QueryHelper.getJoinClause(tableName = dimensionMetaTableName,
                criteria = listOf(Pair(idFieldName, "$dimensionTableName.$dimensionMetaIdFieldName")))

            // The second criterion compares against the quoted, escaped dataset id rather than a
            // column, so the joined internal order is the one set for this dataset.
            val datasetDimensionMetaJoinClause = QueryHelper.getJoinClause(
                tableName = datasetDimensionMetaTableName,
                criteria = listOf(Pair(dimensionMetaIdFieldName, "$dimensionMetaTableName.$idFieldName"), Pair(datasetIdFieldName, "\"$escapedDatasetId\""))
            )
            val query = buildString {
                append("select distinct ")
                append(brameTorNameWithOrderField)
                append(", ")
                append(dimensionNameWithOrderField)
                append(", ")
                append(internalOrderFieldWithTableName)
                append(" from ")
                append(traitLimitTableName)
                append(' ')
                append(dimensionJoinClause)
                append(' ')
                append(brameTorJoinClause)
                append(' ')
                append(dimensionMetaJoinClause)
                append(' ')
                append(datasetDimensionMetaJoinClause)
                append(" where ")
                append(brameTorTableName)
                append('.')
                append(datasetIdFieldName)
                append(" = \"")
                append(escapedDatasetId)
                append('"')
            }
            // Rows are returned unchanged; a failed query yields an empty list and logs
            // getTraitLimitsError with the unescaped datasetId.
            return databaseWrapper.executeQuery(query, TraitLimitQueryResultType).transform({
                it
            }, emptyList()) { error ->
                AnalyticEvent.getTraitLimitsError(datasetId, error)
            }
        }
    }

    override fun getDisabledPlotIds(
        datasetId: String,
        enableDimensionAndOrderPairs: List<DimensionWithOrder>
    ): List<String> {

        with(databaseInformationProvider) {
            // Groups the enabled dimension ids by order. For example, pairs (A,1), (B,1), (C,2)
            // give {1: [A, B], 2: [C]}; duplicate ids stay in the list.
            val maps = mutableMapOf<Int, MutableList<String>>()
            for (pair in enableDimensionAndOrderPairs) {
                val list = maps[pair.order] ?: mutableListOf()
                list.add(pair.dimensionId)
                maps[pair.order] = list
            }

            /**
             * Builds one "in" clause per order. A plot stays enabled only if it fulfills each of
             * these clauses; all other plots of the dataset are returned as disabled.
             *
             * For example, if the map is {1: ["A", "B"], 2: ["C"]}, the clauses are joined to
             * <pattern>1 in ("A" , "B") and <pattern>2 in ("C")
             */

            val inClausesSequence: List<String> = maps.keys.map { dimensionIndex ->
                val values =
                    maps[dimensionIndex] ?: emptyList()
                // Each id is double-quoted with its inner quotes doubled, so a"b becomes "a""b".
                return@map "${dimensionFieldsPattern}${dimensionIndex} in (${values.joinToString(" , ") { "\"${it.replace("\"", "\"\"")}\"" }})"
            }

            // With no enabled pairs there is no clause, so an empty list is returned without
            // running a query and no plot counts as disabled.
            if (inClausesSequence.isEmpty()) {
                return emptyList()
            }

            val plotsTableNameIdField = "$plotTableName.$idFieldName"

            val query = buildString {
                append("select ")
                append(plotsTableNameIdField)
                append(" from ")
                append(plotTableName)
                append(" where ")
                append(plotTableName)
                append('.')
                append(datasetIdFieldName)
                append(" = \"")
                append(datasetId.replace("\"", "\"\""))
                append('"')
                // Negating the clauses joined with "and" returns this dataset's plots that miss at
                // least one order's list of ids.
                append(" and not (")
                append(inClausesSequence.joinToString(" and "))
                append(')')
        }
            // On failure the result is an empty list, and the logged event records the dataset id
            // and the full pair list.
            return databaseWrapper.executeQuery(query, StringType).transform({it}, emptyList()) { error ->
                AnalyticEvent.getDisabledPlotIdsError(datasetId, enableDimensionAndOrderPairs, error)
            }
        }
    }


    /**
     * Passes a successful outcome's list through mapper, treating a null value as an empty list.
     * Otherwise it logs the event built from the throwable's message, or from "no message", and
     * returns failedResult.
     */
    private fun <T, V> Outcome<List<T>>.transform(
        mapper: (List<T>) -> V,
        failedResult: V,
        event: (String) -> AnalyticEvent
    ): V {
        val result = if (isSuccess) {
            mapper(getOrNull() ?: emptyList())
        } else {
            analytic.log(event(throwableOrNull?.message ?: "no message"))
            failedResult
        }

        return result
    }
}
