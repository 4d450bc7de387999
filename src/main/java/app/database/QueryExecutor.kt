/*
 * Evaluates a collection in three steps: it runs aggregateValues, asks aggregateBy for per-key SQL
 * templates indexed by the params keys, then fills each template's placeholders. Each query then
 * runs on the driver, and its rows are stored as DerivedTraitCalculationResult lists under the
 * outer key. Failures are logged and reported instead of thrown, so a failed step only leaves keys
 * out of the returned map.
 */
package app.database

import analytics.tracking.AnalyticEvent.AppErrorFactory
import analytics.tracking.Logger
import analytics.tracking.logException
import app.sql.CursorStep
import app.sql.SqlCursor
import app.sql.SqlDriver

internal class QueryExecutor(
    private val manager: AggregationEvaluator,
    private val placeholderProvider: PlaceholderIds,
    private val logger: Logger,
    private val driver: SqlDriver
) : ExpressionEvaluator {

    override suspend fun evaluate(
        collection: Collection<*>,
        params: Map<Int, String>,
        sql: String
    ): Map<Any?, Any?> {
        executeAll(collection)

        // If preparation fails this map is empty, so evaluate also returns an empty map.
        val results = executeQueries(collection, params, sql)
        val output = mutableMapOf<Any?, Any?>()

        for ((key, inner) in results) {
            for (i in params.keys) {
                // Indices without a prepared query are skipped. When a key has several, each
                // successful one overwrites output[key], so the last one in params key order wins.
                val (table, cols) = inner[i] ?: continue

                try {
                    val result = driver.executeQuery(
                        null,
                        table,
                        { sqlCursor ->
                            CursorStep.Value(readCursorRows(sqlCursor, cols))
                        },
                        0
                    )
                    output[key] = result.value

                } catch (e: Exception) {
                    // A failing query is logged and reported, and the loop moves on; this includes
                    // a number parse error raised inside readCursorRows.
                    logger.logException(e)
                    logger.report(AppErrorFactory.queryExecutionFailed(e))
                }
            }
        }

        return output
    }

    private suspend fun executeAll(collection: Collection<*>) {
        manager.aggregateValues(collection)
    }

    private suspend fun executeQueries(
        collection: Collection<*>,
        params: Map<Int, String>,
        sql: String
    ): Map<Any, Map<Int, Pair<String, List<String>>>> {
        return try {
            // The sql argument fills the site-id placeholder. params[index] fills the visit-id
            // placeholder, or an empty string when it is absent. The column list passes through
            // unchanged.
            manager
                .aggregateBy(collection, params.keys)
                .mapValues { entry ->
                    @Suppress("UNCHECKED_CAST")
                    (entry.value as Map<Int, Pair<String, List<String>>>).mapValues { innerEntry ->
                        val sql3 = innerEntry.value.first
                            .replace(placeholderProvider.siteIdPlaceholder, sql)
                            .replace(
                                placeholderProvider.visitIdPlaceholder,
                                params[innerEntry.key].orEmpty()
                            )

                        sql3 to innerEntry.value.second
                    }
                }
        } catch (e: Exception) {
            logger.logException(e)
            logger.report(AppErrorFactory.queryPreparationFailed(e))
            emptyMap()
        }
    }

    private fun readCursorRows(cursor: SqlCursor, columns: List<String>): List<DerivedTraitCalculationResult> {
        val rows = mutableListOf<Map<String, String?>>()

        // Cells are read by position, so columns must list names in the query's select order.
        while (cursor.next().value) {
            rows += buildMap {
                columns.forEachIndexed { i, name -> put(name, cursor.getString(i)) }
            }
        }

        return rows.map { row ->
            val value = row["value"]
            // A missing datasetId becomes 0, but a non-numeric one throws NumberFormatException.
            val datasetId = row["datasetId"]?.toInt() ?: 0
            val visitId = row["visitId"]
            val plotId = row["plotId"]
            val referenceDimensionId = row["referenceDimensionId"]?.takeUnless { it.isBlank() }

            // For example, column "dim_12" with value "a" yields the entry 12 to "a"; a
            // non-numeric suffix throws.
            val rawDimensions = row.filterKeys { it.startsWith("dim_") }
            // Column names carry the dimension id after the "dim_" prefix
            val dimensions = rawDimensions.map { (key, dimensionValue) ->
                key.substring(4).toInt() to dimensionValue
            }.toMap()

            DerivedTraitCalculationResult(
                value,
                datasetId,
                visitId,
                plotId,
                referenceDimensionId,
                dimensions,
            )
        }
    }
}
