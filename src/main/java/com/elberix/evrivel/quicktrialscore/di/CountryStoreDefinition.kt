/*
 * Builds CountryStore from a Database and an AnalyticService. Both come from the lookup
 * parameters, not from the container, so callers must pass both with parametersOf.
 */
package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import com.elberix.evrivel.quicktrialscore.database.CountryStore
import com.elberix.quicktrialscore.Database
import org.koin.core.definition.Definition
import org.koin.core.error.DefinitionParameterException
import org.koin.ext.getFullName

/**
 * Each missing parameter stops creation with DefinitionParameterException naming the absent type;
 * the Database is checked first.
 */
internal val CountryStoreDefinition: Definition<CountryStore> = { params ->
    val appDatabase = params.getOrNull<Database>() ?: throw DefinitionParameterException(
        "No value found for type '${Database::class.getFullName()}'"
    )
    val analyticService = params.getOrNull<AnalyticService>() ?: throw DefinitionParameterException(
        "No value found for type '${AnalyticService::class.getFullName()}'"
    )
    CountryStore(appDatabase, analyticService)
}
