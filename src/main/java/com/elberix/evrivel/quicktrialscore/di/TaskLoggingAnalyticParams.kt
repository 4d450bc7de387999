/*
 * Function object that pulls the AnalyticService out of an incoming parameter set and repackages
 * it alone, for use as the parameters lambda of a nested Koin lookup.
 */
package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.ext.getFullName

internal class TaskLoggingAnalyticParams(
    private val params: ParametersHolder
) : () -> ParametersHolder {
    /**
     * Runs when the nested lookup asks for its parameters. Any other values in params are dropped,
     * and a missing AnalyticService raises DefinitionParameterException.
     */
    override fun invoke(): ParametersHolder {
        val analyticsService =
            params.getOrNull<AnalyticService>()
                ?: throw DefinitionParameterException(
                    "No value found for type '${AnalyticService::class.getFullName()}'"
                )
        return parametersOf(analyticsService)
    }
}
