/*
 * Resolves a TraitLimitHandler by fetching the database wrapper and analytics service from the
 * scope and passing them to the definition registered under the withParams qualifier; caller
 * parameters are ignored.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import com.elberix.evrivel.quicktrialscore.traitLimit.TraitLimitHandler
import com.elberix.evrivel.quicktrialscore.utils.NativeDatabaseWrapper
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object TraitLimitHandlerDefinition : Function2<Scope, ParametersHolder, TraitLimitHandler> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): TraitLimitHandler {
        val databaseWrapper: NativeDatabaseWrapper = scope.get()
        val analyticService: AnalyticService = scope.get()
        // Arguments are positional, so this order must match that definition.
        return scope.get(named("withParams")) { parametersOf(databaseWrapper, analyticService) }
    }
}
