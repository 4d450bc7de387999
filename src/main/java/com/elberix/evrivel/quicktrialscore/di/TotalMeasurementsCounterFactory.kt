package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.analytics.TaskLoggingAnalyticService
import com.elberix.evrivel.quicktrialscore.counter.DefaultTotalMeasurementsCounter
import com.elberix.evrivel.quicktrialscore.counter.TotalMeasurementsCounter
import com.elberix.evrivel.quicktrialscore.trial.TrialManager
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.ext.getFullName

/**
 * Builds the counter from a TrialManager and block list passed by the caller, plus an analytic
 * service resolved from the scope.
 */
internal object TotalMeasurementsCounterFactory : (Scope, ParametersHolder) -> TotalMeasurementsCounter {

    override fun invoke(scope: Scope, parameters: ParametersHolder): TotalMeasurementsCounter {
        val trialManager = parameters.getOrNull<TrialManager>()
            ?: throw DefinitionParameterException("No value found for type '${TrialManager::class.getFullName()}'")
        // Lookup matches by class only, so the first List argument is taken whatever its element
        // type.
        val blocks = parameters.getOrNull<List<Block>>()
            ?: throw DefinitionParameterException("No value found for type '${List::class.getFullName()}'")
        // The caller's AnalyticService is forwarded to this lookup, so it must be among the
        // parameters.
        val analyticService = scope.get<TaskLoggingAnalyticService>(null, AnalyticServiceParams(parameters))
        return DefaultTotalMeasurementsCounter(
            trialManager,
            blocks,
            analyticService
        )
    }
}
