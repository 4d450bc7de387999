/*
 * Koin definition for TrialListByTrialViewModel that fills its four constructor arguments with
 * instances the resolving scope finds by type.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface
import com.belvania.fieldtrials.mvvm.usecase.navigation.SelectTrialUseCase
import com.belvania.fieldtrials.mvvm.usecase.triallist.ToggleSyncEnablingUseCase
import com.belvania.fieldtrials.mvvm.usecase.triallist.ToggleTrialSelectionUseCase
import com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialListByTrialViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TrialListByTrialViewModelDefinition : Function2<Scope, ParametersHolder, TrialListByTrialViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): TrialListByTrialViewModel {
        // Arguments are matched by position, so any reordering of the constructor needs the same
        // change here; a type the scope cannot resolve makes get throw when this definition runs.
        return TrialListByTrialViewModel(
            scope.get<TrialListRepositoryInterface>(),
            scope.get<SelectTrialUseCase>(),
            scope.get<ToggleTrialSelectionUseCase>(),
            scope.get<ToggleSyncEnablingUseCase>(),
        )
    }
}
