/*
 * Koin definition for TrialListByVisitViewModel, which, unlike the other definitions here, also
 * takes the Android Application; all six arguments come from the resolving scope by type.
 */
package com.belvania.fieldtrials.mvvm.di

import android.app.Application

import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface
import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface
import com.belvania.fieldtrials.mvvm.usecase.navigation.SelectTrialUseCase
import com.belvania.fieldtrials.mvvm.usecase.navigation.StartOverviewUseCase
import com.belvania.fieldtrials.mvvm.usecase.triallist.ChangeCompletedVisitsHiddenUseCase
import com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialListByVisitViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TrialListByVisitViewModelDefinition :
    Function2<Scope, ParametersHolder, TrialListByVisitViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): TrialListByVisitViewModel {
        // Application is resolved from the scope like the others, so the Koin setup must have
        // registered an Application instance or get throws; the remaining five follow the
        // constructor's positional order.
        return TrialListByVisitViewModel(
            scope.get<Application>(),
            scope.get<TrialListRepositoryInterface>(),
            scope.get<ResourceProviderInterface>(),
            scope.get<ChangeCompletedVisitsHiddenUseCase>(),
            scope.get<SelectTrialUseCase>(),
            scope.get<StartOverviewUseCase>(),
        )
    }
}
