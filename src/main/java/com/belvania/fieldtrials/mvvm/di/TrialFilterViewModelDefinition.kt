/*
 * Koin definition for TrialFilterViewModel; it resolves four dependencies by type from the scope
 * and passes them in the constructor's positional order.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface
import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface
import com.belvania.fieldtrials.mvvm.usecase.navigation.NavigateBackUseCase
import com.belvania.fieldtrials.mvvm.usecase.trialfilter.SaveFilterUseCase
import com.belvania.fieldtrials.mvvm.viewmodel.trialfilter.TrialFilterViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TrialFilterViewModelDefinition :
    Function2<Scope, ParametersHolder, TrialFilterViewModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): TrialFilterViewModel {
        // NavigateBackUseCase and SaveFilterUseCase are requested under those exact types, so
        // their registrations must use the same types for get to succeed; the parameters holder is
        // not read.
        return TrialFilterViewModel(
            scope.get<ResourceProviderInterface>(),
            scope.get<NavigateBackUseCase>(),
            scope.get<TrialListRepositoryInterface>(),
            scope.get<SaveFilterUseCase>(),
        )
    }

}
