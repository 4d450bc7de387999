/*
 * Stores and reads per-measurement query recipes through DerivedTraitOperationQueries as the
 * CacheOps backend. putCachedValues writes each recipe's query groups as rows keyed by the
 * measurement id. getCachedValues reads recipe rows back and splits their operations by type, and
 * mergeCache rebuilds calculation rows into a nested map. Id lists are read in chunks of 500, and
 * column lists travel as one comma-joined string.
 */
package app.facts

import app.database.SqlOperation
import app.inappmessaging.storage.CacheOps
import app.models.DerivedTraitParsedQueries
import app.models.BrameTorModel
import app.trial3.CalculationQuery
import app.trial3.DerivedTraitOperationQueries
import app.trial3.GetAggregationRecipeForMeasurementMetas

class MeasurementRepository(
    private val queries: DerivedTraitOperationQueries,
) : CacheOps {
    /**
     * Returns the operations of DELETE rows first and of UPDATE rows second; rows of any other
     * type are dropped.
     */
    override fun getCachedValues(
        brameTorIds: Collection<Int>,
    ): Pair<Collection<Int>, Collection<Int>> {
        // Ids are queried in chunks of 500.
        val information: List<GetAggregationRecipeForMeasurementMetas> =
            if (brameTorIds.isEmpty()) {
                // An empty id list skips the database entirely.
                emptyList()
            } else {
                brameTorIds
                    .chunked(500)
                    .flatMap {
                        queries.getAggregationRecipeForMeasurementMetas(it).executeAsList()
                    }
            }

        val invalidate =
            information.filter {
                it.type == SqlOperation.DELETE
            }.map {
                it.operation
            }

        val create =
            information.filter {
                it.type == SqlOperation.UPDATE
            }.map {
                it.operation
            }

        return Pair(invalidate, create)
    }

    override fun putCachedValues(recipes: Map<BrameTorModel, DerivedTraitParsedQueries>) {
        // For each measurement, rows are inserted group by group: creations, drops, updates,
        // deletes, then calculations.
        recipes.forEach { (meta, recipe) ->
            recipe.tableCreationQueries.forEach { tableCreationQuery ->
                queries.insertCreate(
                    meta.id,
                    tableCreationQuery,
                )
            }
            recipe.tableRemovalQueries.forEach { tableRemovalQuery ->
                queries.insertDrop(
                    meta.id,
                    tableRemovalQuery,
                )
            }
            recipe.dataAggregationQueries.forEach { dataAggregationQuery ->
                queries.insertUpdate(
                    meta.id,
                    dataAggregationQuery,
                )
            }
            recipe.dataRemovalQueries.forEach { dataRemovalQuery ->
                queries.insertDelete(
                    meta.id,
                    dataRemovalQuery,
                )
            }
            // Each entry is keyed by visit id; the payload's first part is the operation, and its
            // second, a list, is stored comma-joined, so [a, b] becomes "a,b".
            recipe.calculationQuery.forEach { (visitId, payload) ->
                queries.insertCalculation(
                    meta.id,
                    visitId,
                    payload.first,
                    payload.second.joinToString(","),
                )
            }
        }
    }

    override fun mergeCache(
        brameTorIds: Collection<Int>,
        scheduledVisitIds: Collection<Int>,
    ): Map<Int, Map<Int, Pair<String, List<String>>>> {
        val information: List<CalculationQuery> =
            if (brameTorIds.isEmpty()) {
                emptyList()
            } else {
                brameTorIds
                    .chunked(500)
                    .flatMap {
                        // Only the measurement ids are chunked; the full scheduled visit id list
                        // goes into every query.
                        queries.getCalculationQuery(it, scheduledVisitIds).executeAsList()
                    }
            }

        // Rows (7, visit 3) and (7, visit 4) give {7: {3: ..., 4: ...}}; two rows for one visit
        // keep the later one via toMap.
        return information
            .groupBy { it.brameTorId }
            .mapValues { entry ->
                entry.value.map {
                    // Splitting on commas reverses the join made in putCachedValues.
                    it.scheduledVisitId to (it.operation to it.columns.split(","))
                }.toMap()
            }
    }
}
