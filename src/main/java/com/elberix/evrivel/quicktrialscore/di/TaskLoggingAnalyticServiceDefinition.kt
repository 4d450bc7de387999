/*
 * Koin definition that wraps a caller-supplied AnalyticService in a TaskLoggingAnalyticService.
 */
package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import com.elberix.evrivel.quicktrialscore.analytics.TaskLoggingAnalyticService
import org.koin.core.definition.Definition
import org.koin.core.error.DefinitionParameterException
import org.koin.ext.getFullName

/**
 * The wrapped service comes only from the lookup parameters, such as those built by
 * TrialManagerAnalyticParams; if it is absent, creation fails with DefinitionParameterException.
 */
internal val TaskLoggingAnalyticServiceDefinition: Definition<TaskLoggingAnalyticService> = { params ->
    val analyticsService: AnalyticService =
        params.getOrNull() ?: throw DefinitionParameterException(
            "No value found for type '${AnalyticService::class.getFullName()}'"
        )
    TaskLoggingAnalyticService(analyticsService)
}
