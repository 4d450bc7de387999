/*
 * Turns measurement metadata into stored derived-trait recipes and native database tables, then
 * runs the SQL those recipes hold when asked. parseFormulasAndCreateTables parses all inputs into
 * recipes, stores them through the operation store and creates their tables. Later calls look
 * recipes up by id, either to run aggregation queries or to return calculation queries. Removal
 * calls delete recipes, and removeAllData first runs the stored drop-table queries.
 */
package com.elberix.evrivel.quicktrialscore.derivedTraits

import com.elberix.evrivel.quicktrialscore.database.DerivedTraitOperationStore
import com.elberix.evrivel.quicktrialscore.models.AttributeMetaModel
import com.elberix.evrivel.quicktrialscore.models.DatasetDimensionMetaModel
import com.elberix.evrivel.quicktrialscore.models.DatasetModel
import com.elberix.evrivel.quicktrialscore.models.DimensionMetaModel
import com.elberix.evrivel.quicktrialscore.models.BrameTorModel
import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitModel
import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitObservationModel
import com.elberix.evrivel.quicktrialscore.utils.NativeDatabaseWrapper
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.single

internal class DefaultDerivedTraitManager(
    private val parser: DerivedTraitParser,
    private val operationStore: DerivedTraitOperationStore,
    private val nativeDatabase: NativeDatabaseWrapper
) : DerivedTraitManager {
    override suspend fun parseFormulasAndCreateTables(
        datasets: List<DatasetModel>,
        measurementMetas: List<BrameTorModel>,
        scheduledVisits: List<ScheduledVisitModel>,
        observations: List<ScheduledVisitObservationModel>,
        dimensionMetas: List<DimensionMetaModel>,
        attributeMetas: List<AttributeMetaModel>,
        datasetDimensionMetas: List<DatasetDimensionMetaModel>
    ) {
        val recipes = parser.parse(measurementMetas, observations, datasets, scheduledVisits, dimensionMetas, attributeMetas, datasetDimensionMetas)
        // The flow is collected to completion, so recipes are inserted before any table-creation
        // query runs.
        operationStore.insertRecipes(recipes).collect()
        // Queries from every recipe are flattened into one batch, in the map's iteration order.
        val allQueries = recipes.values.flatMap { it.tableCreationQueries }
        nativeDatabase.executeRaw(allQueries)
    }

    override suspend fun prepareDataForDerivedTraits(brameTorIds: Collection<String>): Result<Unit> {
        // single() requires exactly one emission; store failures and executeRaw exceptions become
        // Result.failure.
        return operationStore.getAggregationRecipes(brameTorIds).map { result ->
            try {
                val (formulaDerivedTraitQueries, formulaBasedTraitQueries) = result.getOrThrow()
                // The set union runs shared queries once, keeping first-seen order: [A, B] and [B,
                // C] give [A, B, C].
                val queries = (formulaDerivedTraitQueries.toSet() + formulaBasedTraitQueries.toSet()).toList()
                nativeDatabase.executeRaw(queries)
                Result.success(Unit)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }.single()
    }

    override suspend fun getCalculateQueryForDerivedTraits(brameTorIds: Collection<String>): Result<Map<String, String>> {
        // The store's single emitted result is returned unchanged.
        return operationStore.getCalculationQueries(brameTorIds).single()
    }

    override suspend fun invalidateUpdatedMeasurementMetas(brameTorIds: List<String>) {
        // Only recipes are removed; no tables are dropped here.
        operationStore.removeRecipes(brameTorIds).collect()
    }

    override suspend fun removeAllData() {
        // A failed lookup of drop operations drops nothing, but the recipes are still removed
        operationStore.getAllDropTableOperations().map {
            val queries = it.getOrElse { emptySet() }.toList()
            nativeDatabase.executeRaw(queries)
        }.single()
        // Recipes are removed only after the drop queries have run.
        operationStore.removeAllRecipes().collect()
    }
}
