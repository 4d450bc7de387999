/*
 * TrialManagerDefinition uses this to hand the AnalyticService it received to the
 * TaskLoggingAnalyticService lookup. The logic matches TaskLoggingAnalyticParams.
 */
package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.ext.getFullName

/**
 * Forwards the [AnalyticService] from the given parameters as the parameters of a dependent lookup.
 */
internal class TrialManagerAnalyticParams(
    private val params: ParametersHolder
) : () -> ParametersHolder {
    /**
     * Called when the nested lookup requests parameters, so a missing AnalyticService surfaces
     * during TrialManager creation, after the NativeDatabaseWrapper check.
     */
    override fun invoke(): ParametersHolder {
        val analyticsService =
            params.getOrNull<AnalyticService>()
                ?: throw DefinitionParameterException(
                    "No value found for type '${AnalyticService::class.getFullName()}'"
                )
        // Only the AnalyticService is forwarded; the NativeDatabaseWrapper and any other values
        // stay behind.
        return parametersOf(analyticsService)
    }
}
