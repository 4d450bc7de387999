/*
 * Narrows a caller's Koin parameters to just their AnalyticService, so a nested scope lookup
 * receives that one value. As a () -> ParametersHolder, an instance can be passed wherever Koin
 * expects a parameter definition.
 */
package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.ext.getFullName

internal class AnalyticServiceParams(
    private val params: ParametersHolder
): () -> ParametersHolder {

    override fun invoke(): ParametersHolder {
        // The lookup runs only when Koin invokes this object, not when it is constructed, so a
        // missing service fails the nested resolution.
        val analyticsService = params.getOrNull<AnalyticService>()
            ?: throw DefinitionParameterException("No value found for type '${AnalyticService::class.getFullName()}'")
        return parametersOf(analyticsService)
    }
}
