package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import com.elberix.evrivel.quicktrialscore.dataProvider.DefaultScheduledDateProvider
import com.elberix.evrivel.quicktrialscore.dataProvider.ScheduledDateProvider
import com.elberix.evrivel.quicktrialscore.utils.NativeDatabaseWrapper
import org.koin.core.definition.Definition

/**
 * Provides dependencies for [ScheduledDateProvider].
 *
 * Required Parameters:
 *     database (`NativeDatabaseWrapper`): Native Database Wrapper to interact with the local database.
 *     participantId (`Int`): Id of the participant.
 *     allSchedules (`List<String>`): All schedule names that are defined for the current study.
 *     analyticsService (`AnalyticService`): The analytics service.
 */
internal val ScheduledDateProviderDefinition: Definition<ScheduledDateProvider> = { parameters ->
    DefaultScheduledDateProvider(
        databaseInformationProvider = get(),
        database = parameters.get<NativeDatabaseWrapper>(),
        participantId = parameters.get<Int>(),
        allSchedules = parameters.get<List<String>>(),
        analyticsService = parameters.get<AnalyticService>()
    )
}
