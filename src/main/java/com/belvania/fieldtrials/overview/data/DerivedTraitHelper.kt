/*
 * Runs derived-trait calculation queries for a set of sites and visits and writes each result into
 * a grid position. calculateDerivedTraits launches a coroutine that prepares the data and fetches
 * one query per brameTorId through the view model, stopping with an analytics error event if
 * either step fails. calculate runs each query and turns every row that has a value into a grid
 * index through getIndexForValue, the caller's indexGenerator and valueIndexCalculator. All
 * queries fill one shared position-to-value map, which is passed to valueSetter on the main thread
 * before notifier runs once.
 */
package com.belvania.fieldtrials.overview.data

import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitViewModel
import com.elberix.evrivel.quicktrialscore.grid.GridIndexGenerator
import com.belvania.fieldtrials.analytics.AnalyticEvents
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.backend.db.models.Dataset
import com.belvania.fieldtrials.backend.db.models.Dimension
import android.database.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DerivedTraitHelper {

    companion object {

        /**
         * Returns at once; all work happens in the coroutine launched on the given scope, so
         * results only arrive later through valueSetter and notifier.
         */
        fun calculateDerivedTraits(
            scope: CoroutineScope,
            viewModel: DerivedTraitViewModel,
            derivedTraitIds: Set<String>,
            nonPlotDimensionsPerDataset: Map<Dataset, List<List<Dimension>>>,
            hasNonPlotDimension: Boolean,
            siteIds: List<String>,
            visitIds: List<String>,
            indexGenerator: GridIndexGenerator,
            valueIndexCalculator: (String, String) -> Int,
            valueSetter: (String, Int) -> Unit,
            notifier: Runnable,
            analytics: EvriVelAnalyticsInterface,
        ) {
            scope.launch {
                // prepareData must succeed before queries are requested; on failure the error is
                // logged and the coroutine ends without calling valueSetter or notifier.
                val prepareOutcome = viewModel.prepareData(derivedTraitIds)
                if (prepareOutcome.isFailure) {
                    analytics.logEvent(
                        AnalyticEvents.ErrorEvent(
                            "derived_trait_prepare_error",
                            mutableMapOf(
                                Pair("ids", derivedTraitIds),
                                Pair("error",
                                    prepareOutcome.throwableOrNull?.message ?: "no error message")
                            )
                        )
                    )
                    return@launch
                }
                // Each id is wrapped in double quotes and joined with commas, so the ids s1 and s2
                // become "s1","s2".
                val siteIdsString = siteIds.joinToString(",") { "\"$it\"" }
                val visitIdsString = visitIds.joinToString(",") { "\"$it\"" }
                val queryOutcome = viewModel.getCalculationQueries(
                    derivedTraitIds,
                    siteIdsString,
                    visitIdsString
                )
                if (queryOutcome.isFailure) {
                    analytics.logEvent(
                        AnalyticEvents.ErrorEvent(
                            "derived_trait_query_error",
                            mutableMapOf(
                                Pair("ids", derivedTraitIds),
                                Pair("error",
                                    queryOutcome.throwableOrNull?.message ?: "no error message")
                            )
                        )
                    )
                    return@launch
                }
                // A successful outcome with no value counts as no queries, so an empty map is
                // delivered and notifier still runs.
                val queries = queryOutcome.getOrNull() ?: emptyMap()
                // One map is shared by all queries: if two derived traits resolve to the same grid
                // index, the query iterated later overwrites the earlier value.
                val positionsToValues = mutableMapOf<Int, String>()
                val nonPlotDimensionsPerDatasetIdString =
                    nonPlotDimensionsPerDataset.mapKeys { (dataset, _) -> dataset.id }
                // coroutineScope suspends until the inner launch, including the main-thread
                // delivery, has finished.
                coroutineScope {
                    launch {
                        queries.forEach { (brameTorId, query) ->
                            calculate(
                                brameTorId,
                                query,
                                hasNonPlotDimension,
                                nonPlotDimensionsPerDatasetIdString,
                                analytics,
                                positionsToValues,
                                indexGenerator,
                                valueIndexCalculator,
                                visitIds
                            )
                        }
                        // Switching only after every query has run means the grid receives one
                        // batch and one notification.
                        withContext(Dispatchers.Main) {
                            // deliver the results on the main thread
                            positionsToValues.forEach {
                                // valueSetter takes the value first and the grid index second.
                                valueSetter(it.value, it.key)
                            }
                            notifier.run()
                        }
                    }
                }
            }
        }

        /**
         * Writes into the caller's indexToValue and returns that same map, also after an
         * SQLException, so values from earlier queries are kept.
         */
        @Suppress("NestedBlockDepth")
        fun calculate(
            brameTorId: String,
            query: String,
            hasNonPlotDimension: Boolean,
            nonPlotDimensionsPerDatasetId: Map<String, List<List<Dimension>>>,
            analytics: EvriVelAnalyticsInterface,
            indexToValue: MutableMap<Int, String>,
            indexGenerator: GridIndexGenerator,
            valueIndexCalculator: (String, String) -> Int,
            visitIds: List<String>,
        ): Map<Int, String> {
            val valueColName = "value"
            val datasetIdColName = "dataset_id"
            // The plot's id under the shared store's name (the query is built with its names).
            val primaryKeyColName = "id"
            val visitIdColName = "visit_id"

            return try {
                // Run on the shared store, which the grid reads and the sync fills.
                val (columnNames, results) = SharedStore.namedRows(query)
                // Column positions are mapped to names so the needed columns are found by name
                // whatever order the query selects them in.
                val indexToNameMapping = columnNames.withIndex().associate { (index, name) ->
                    index to name
                }

                // The value, dataset_id and id columns must be present: first() throws
                // NoSuchElementException when one is missing, and the handler below catches only
                // SQLException.
                val valueColIndex =
                    indexToNameMapping.filterValues { it == valueColName }.keys.first()

                // visit_id is optional; -1 marks that the query has no such column.
                val visitIdColIndex =
                    indexToNameMapping.filterValues { it == visitIdColName }.keys.firstOrNull()
                        ?: -1
                val datasetIdColIndex =
                    indexToNameMapping.filterValues { it == datasetIdColName }.keys.first()
                val primaryKeyIndex =
                    indexToNameMapping.filterValues { it == primaryKeyColName }.keys.first()
                // Every column whose name starts with dim_ is a measurement dimension, kept in
                // result column order.
                val dimensionIndices =
                    indexToNameMapping.filterValues { it.startsWith("dim_") }.keys

                results.forEach { rowArr ->
                    val value = rowArr[valueColIndex]
                    // Rows with a null value are skipped, leaving any value already stored at that
                    // index unchanged.
                    if (value != null) {
                        val datasetId = rowArr[datasetIdColIndex]
                        val plotId = rowArr[primaryKeyIndex]

                        val measurementDimensions = rowArr.filterIndexed { index, _ ->
                            index in dimensionIndices
                        }

                        // Without a visit_id column a row applies to every requested visit: with
                        // visitIds v1 and v2, one row writes the same value at two indices.
                        val possibleVisits: List<String> =
                            if (visitIdColIndex != -1) {
                                listOf(rowArr[visitIdColIndex])
                            } else {
                                visitIds
                            }

                        possibleVisits.forEach { visitId ->
                            val singleIndex = getIndexForValue(
                                visitId,
                                datasetId!!,
                                brameTorId,
                                hasNonPlotDimension,
                                plotId!!,
                                nonPlotDimensionsPerDatasetId,
                                measurementDimensions,
                                indexGenerator,
                                valueIndexCalculator
                            )
                            singleIndex?.let {
                                indexToValue[it] = value
                            }
                        }
                    }
                }
                indexToValue
            } catch (e: SQLException) {
                // Only the brameTorId is logged here; the rows already processed for this query
                // stay in indexToValue.
                analytics.logEvent(
                    AnalyticEvents.ErrorEvent(
                        "derived_trait_calculation_error",
                        mutableMapOf(Pair("id", brameTorId))
                    )
                )
                indexToValue
            }
        }

        private fun getIndexForValue(
            visitId: String,
            datasetId: String,
            brameTorId: String,
            hasNonPlotDimension: Boolean,
            plotId: String,
            nonPlotDimensionsPerDatasetId: Map<String, List<List<Dimension>>>,
            measurementDimensions: List<String?>,
            indexGenerator: GridIndexGenerator,
            valueIndexCalculator: (String, String) -> Int,
        ): Int? {
            // Each dimension group is reduced to its ids; a dataset missing from the map gets an
            // empty list.
            val nonPlotDimensions =
                nonPlotDimensionsPerDatasetId[datasetId]?.map { dimensions ->
                    dimensions.map { it.id }
                } ?: listOf()
            // Null measurement dimension values are dropped before the column key is built from
            // the visit, dataset, brameTorId and dimension ids.
            val colKey = indexGenerator.getColumnKey(
                visitId,
                datasetId,
                1,
                brameTorId,
                hasNonPlotDimension,
                nonPlotDimensions,
                measurementDimensions.filterNotNull()
            )

            // get index for row- and col-key
            return valueIndexCalculator(
                plotId,
                colKey
            )
        }
    }
}
