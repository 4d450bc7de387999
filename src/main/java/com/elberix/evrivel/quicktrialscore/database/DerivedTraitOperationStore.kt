/*
 * Stores each model's derived-trait SQL recipe as typed operation rows keyed by the model id, and
 * reads those rows back grouped by type. A recipe becomes zero or more create-table, drop-table,
 * update and delete rows plus one calculate row. Readers tell the kinds apart by comparing each
 * row's type with the text held in DerivedTraitQueryType. Every flow runs on Dispatchers.IO
 * through flowOn, and the read methods turn exceptions into Result.failure instead of throwing.
 */
package com.elberix.evrivel.quicktrialscore.database

import com.elberix.evrivel.quicktrialscore.models.DerivedTraitCalculationRecipe
import com.elberix.evrivel.quicktrialscore.models.BrameTorModel
import com.elberix.evrivel.quicktrialscore.models.BrameTorId
import com.elberix.quicktrialscore.Database
import com.elberix.quicktrialscore.DerivedTraitOperationQueries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class DerivedTraitOperationStore(
    database: Database
){

    private val operations = database.derivedTraitOperationQueries

    fun insertRecipes(recipes: Map<BrameTorModel, DerivedTraitCalculationRecipe>): Flow<Result<Unit>> = flow<Result<Unit>> {
        // One transaction covers the inserts for every recipe in the map, so a batch is written as
        // a unit rather than row by row.
        operations.transaction {
            recipes.forEach { (brameTor, recipe) ->
                recipe.tableCreationQueries.forEach { operations.insertCreateTableOperation(brameTor.id, it) }
                recipe.tableRemovalQueries.forEach { operations.insertDropTableOperation(brameTor.id, it) }
                recipe.dataAggregationQueries.forEach { operations.insertUpdateDataOperation(brameTor.id, it) }
                recipe.dataRemovalQueries.forEach { operations.insertDeleteDataOperation(brameTor.id, it) }
                // Each recipe list can add zero rows, but every model in the map gets exactly one
                // calculate row per call.
                operations.insertCalculateResultOperation(brameTor.id, recipe.calculationQuery)
            }
        }
    }.flowOn(Dispatchers.IO)

    fun removeRecipes(brameTorIds: List<BrameTorId>): Flow<Result<Unit>> = flow<Result<Unit>> {
        // Removes the stored operations of every type for the given ids, not only one kind.
        operations.removeOperationsForMeasurementMetas(brameTorIds)
    }.flowOn(Dispatchers.IO)

    fun removeAllRecipes(): Flow<Result<Unit>> = flow<Result<Unit>> {
        operations.removeAll()
    }.flowOn(Dispatchers.IO)

    fun getAllDropTableOperations(): Flow<Result<Set<String>>> = flow {
        try {
            val opsList = operations.getAllDropTableOperations().executeAsList()
            // toSet merges identical statements across models: two models that both store the same
            // DROP text give one entry.
            emit(Result.success(opsList.map { it.operation }.toSet()))
        } catch (e: Exception) {
            emit(Result.failure(e))
        }
    }.flowOn(Dispatchers.IO)

    fun getDropTableOperations(brameTorIds: List<BrameTorId>): Flow<Result<List<String>>> = flow {
        try {
            val opsList = operations.getAllDropTableOperationsForMeasurementMetas(brameTorIds).executeAsList()
            // Unlike getAllDropTableOperations, this keeps duplicates and the order in which the
            // query returns the rows.
            emit(Result.success(opsList.map { it.operation }))
        } catch (e: Exception) {
            emit(Result.failure(e))
        }
    }.flowOn(Dispatchers.IO)

    fun getCalculationRecipe(brameTorId: BrameTorId): Flow<Result<Triple<List<String>, List<String>, String>>> = flow {
        try {
            val opsList = operations.getCalculationRecipeForBrameTor(brameTorId).executeAsList()
            // Create and drop rows match neither filter and are left out of the result.
            val deletes = opsList.filter { it.type == DerivedTraitQueryType.DELETE.text }.map { it.operation }
            val updates = opsList.filter { it.type == DerivedTraitQueryType.UPDATE.text }.map { it.operation }
            var calculate = ""
            try {
                // If several calculate rows exist for the id, only the first one returned is used.
                calculate = opsList.filter { it.type == DerivedTraitQueryType.CALCULATE.text }[0].operation
            } catch (e: Exception) {
                // no calculate operation stored: keep the empty query
            }
            emit(Result.success(Triple(deletes, updates, calculate)))
        } catch (e: Exception) {
            emit(Result.failure(e))
        }
    }.flowOn(Dispatchers.IO)

    fun getAggregationRecipes(brameTorIds: Collection<BrameTorId>) : Flow<Result<Pair<List<String>, List<String>>>> = flow {
        try {
            val opsList = operations.getAggregationRecipeForMeasurementMetas(brameTorIds).executeAsList()
            // The statements of all the requested ids are pooled into the two lists, so the result
            // no longer shows which id each came from.
            val deletes = opsList.filter { it.type == DerivedTraitQueryType.DELETE.text }.map { it.operation }
            val updates = opsList.filter { it.type == DerivedTraitQueryType.UPDATE.text }.map { it.operation }
            emit(Result.success(Pair(deletes, updates)))
        } catch (e: Exception) {
            emit(Result.failure(e))
        }
    }.flowOn(Dispatchers.IO)

    fun getCalculationQueries(brameTorIds: Collection<BrameTorId>): Flow<Result<Map<BrameTorId, String>>> = flow {
        try {
            // associate keeps the last row when an id repeats, and ids with no stored calculate
            // row are simply missing from the map.
            val calculationQueries = operations.getCalculationQueryForMeasurementMetas(brameTorIds).executeAsList().associate { it.brameTorId to it.operation }
            emit(Result.success(calculationQueries))
        } catch (e: Exception) {
            emit(Result.failure(e))
        }
    }.flowOn(Dispatchers.IO)

}
