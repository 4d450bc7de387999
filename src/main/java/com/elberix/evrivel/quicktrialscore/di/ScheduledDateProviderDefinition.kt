package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import com.elberix.evrivel.quicktrialscore.dataProvider.DefaultScheduledDateProvider
import com.elberix.evrivel.quicktrialscore.dataProvider.ScheduledDateProvider
import com.elberix.evrivel.quicktrialscore.models.TrialModel
import com.elberix.evrivel.quicktrialscore.utils.NativeDatabaseWrapper
import org.koin.core.definition.Definition

/**
 * Provides dependencies for [ScheduledDateProvider].
 *
 * Required Parameters:
 *     nativeDatabaseWrapper (`NativeDatabaseWrapper`): Native Database Wrapper to interact with the local database.
 *     numberOfMeasurements (`Int`): Number of measurement columns.
 *     trials (`List<TrialModel>`): The trials whose scheduled dates are provided.
 *     analytics (`AnalyticService`): The analytics service.
 */
internal val ScheduledDateProviderDefinition: Definition<ScheduledDateProvider> = { parameters ->
    DefaultScheduledDateProvider(
        databaseInformationProvider = get(),
        nativeDatabaseWrapper = parameters.get<NativeDatabaseWrapper>(),
        numberOfMeasurements = parameters.get<Int>(),
        trials = parameters.get<List<TrialModel>>(),
        analytics = parameters.get<AnalyticService>()
    )
}
