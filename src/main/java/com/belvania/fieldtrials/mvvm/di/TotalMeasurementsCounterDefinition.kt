/*
 * Resolves a TotalMeasurementsCounter by turning the caller's trial id argument into a list,
 * taking the trial manager and analytics service from the scope, and handing them to the
 * definition registered under the withParams qualifier, so callers may pass one id or many.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import com.elberix.evrivel.quicktrialscore.counter.TotalMeasurementsCounter
import com.elberix.evrivel.quicktrialscore.trial.TrialManager
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.ext.getFullName

internal object TotalMeasurementsCounterDefinition : Function2<Scope, ParametersHolder, TotalMeasurementsCounter> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): TotalMeasurementsCounter {
        // Accepts either a list of trial ids or a single trial id
        val trialIds: List<String> = try {
            parameters.getOrNull<List<String>>()
                ?: throw DefinitionParameterException("No value found for type '${List::class.getFullName()}'")
        } catch (e: DefinitionParameterException) {
            // A lone String id becomes a one-element list; with neither form present, this throw
            // escapes the catch and the resolution fails.
            listOf(
                parameters.getOrNull<String>()
                    ?: throw DefinitionParameterException("No value found for type '${String::class.getFullName()}'")
            )
        }
        val analyticService: AnalyticService = scope.get()
        val trialManager: TrialManager = scope.get()
        return scope.get(named("withParams")) {
            // Positional order here must match the parameters of the withParams
            // TotalMeasurementsCounter definition.
            parametersOf(
                trialManager,
                trialIds,
                analyticService
            )
        }
    }
}
