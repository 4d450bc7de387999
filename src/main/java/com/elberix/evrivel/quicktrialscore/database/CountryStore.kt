/*
 * Exposes the country table as cold flows that run on the IO dispatcher and emit exactly one
 * Result per collection. Nothing touches the database until a flow is collected. Any exception is
 * logged to analytics and emitted as Result.failure rather than thrown to the collector.
 */
package com.elberix.evrivel.quicktrialscore.database

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticEvent
import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import com.elberix.evrivel.quicktrialscore.models.CountryModel
import com.elberix.evrivel.quicktrialscore.models.toModel
import com.elberix.quicktrialscore.Database

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class CountryStore(database: Database, private val analytics: AnalyticService) {
    private val operations = database.countryQueries

    fun updateAllCountries(countries: List<CountryModel>) = flow {
        try {
            // The delete and the inserts run in one transaction, so a failing insert rolls back
            // the delete and keeps the old rows. An empty list still clears the table.
            operations.transaction {
                operations.deleteAllCountries()
                countries.forEach { operations.insertCountry(it.id, it.name, it.isoCode) }
                emit(Result.success<Unit>(Unit))
            }
        }  catch (exception: Exception) {
            // A null exception message is logged as the literal text "null".
            analytics.log(event = AnalyticEvent.updateCountriesError(exception.message ?: "null"))
            emit(Result.failure(exception))
        }
    }.flowOn(Dispatchers.IO)

    // Helper function to fetch all countries
    fun getAllCountries() : Flow<Result<List<CountryModel>>> = flow {
        try {
            // Reads every row at once, so an empty table yields success with an empty list.
            val countries = operations.selectAllCountries().executeAsList().map { it.toModel() }
            emit(Result.success(countries))
        } catch (exception: Exception) {
            analytics.log(event = AnalyticEvent.getCountriesError(exception.message ?: "null"))
            emit(Result.failure(exception))
        }
    }.flowOn(Dispatchers.IO)

    // Helper function to remove all countries
    fun removeAllCountries() = flow {
        try {
            operations.deleteAllCountries()
            emit(Result.success<Unit>(Unit))
        } catch (exception: Exception) {
            analytics.log(event = AnalyticEvent.removeCountriesError(exception.message ?: "null"))
            emit(Result.failure(exception))
        }
    }.flowOn(Dispatchers.IO)
}
