/*
 * Creates a DefaultTraitLimitHandler from three values: a DatabaseInformationProvider taken from
 * the scope, a NativeDatabaseWrapper passed as a Koin parameter, and a TaskLoggingAnalyticService.
 * That service is also resolved from the scope and receives only the AnalyticService picked out of
 * this call's parameters. The caller's parameters must therefore hold both the wrapper and an
 * AnalyticService.
 */
package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.analytics.TaskLoggingAnalyticService
import com.elberix.evrivel.quicktrialscore.traitLimit.DefaultTraitLimitHandler
import com.elberix.evrivel.quicktrialscore.traitLimit.TraitLimitHandler
import com.elberix.evrivel.quicktrialscore.utils.DatabaseInformationProvider
import com.elberix.evrivel.quicktrialscore.utils.NativeDatabaseWrapper
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.ext.getFullName

internal object TraitLimitHandlerFactory : (Scope, ParametersHolder) -> TraitLimitHandler {

    override fun invoke(scope: Scope, parameters: ParametersHolder): TraitLimitHandler {
        val databaseInformationProvider = scope.get<DatabaseInformationProvider>()
        val databaseWrapper = parameters.getOrNull<NativeDatabaseWrapper>()
            ?: throw DefinitionParameterException("No value found for type '${NativeDatabaseWrapper::class.getFullName()}'")
        // If no AnalyticService was passed, the DefinitionParameterException is raised while Koin
        // builds this nested definition, not by the wrapper check above.
        val analyticService = scope.get<TaskLoggingAnalyticService>(null, AnalyticServiceParams(parameters))
        return DefaultTraitLimitHandler(
            databaseInformationProvider,
            databaseWrapper,
            analyticService
        )
    }
}
