/*
 * Assembles DefaultTrialManager from a DatabaseInformationProvider taken from the container, a
 * NativeDatabaseWrapper passed as a lookup parameter, and a TaskLoggingAnalyticService. That
 * service is resolved with the caller's AnalyticService, forwarded through
 * TrialManagerAnalyticParams. A caller therefore passes both NativeDatabaseWrapper and
 * AnalyticService in one parametersOf call.
 */
package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.analytics.TaskLoggingAnalyticService
import com.elberix.evrivel.quicktrialscore.trial.DefaultTrialManager
import com.elberix.evrivel.quicktrialscore.trial.TrialManager
import com.elberix.evrivel.quicktrialscore.utils.DatabaseInformationProvider
import com.elberix.evrivel.quicktrialscore.utils.NativeDatabaseWrapper
import org.koin.core.definition.Definition
import org.koin.core.error.DefinitionParameterException
import org.koin.ext.getFullName

/**
 * The steps run in order: provider lookup, then wrapper check, then analytics lookup. The first
 * missing dependency is the one reported.
 */
internal val TrialManagerDefinition: Definition<TrialManager> =
    { params ->
        val databaseInfo = get<DatabaseInformationProvider>()
        val nativeDatabaseWrapper =
            params.getOrNull<NativeDatabaseWrapper>()
                ?: throw DefinitionParameterException(
                    "No value found for type '${NativeDatabaseWrapper::class.getFullName()}'"
                )
        DefaultTrialManager(
            databaseInfo,
            nativeDatabaseWrapper,
            get<TaskLoggingAnalyticService>(
                parameters = TrialManagerAnalyticParams(params)
            )
        )
    }
