/*
 * Koin definition for TrialListPagerViewModel, the largest constructor among these definitions. It
 * takes thirteen dependencies: the resource provider, the trial list repository, and eleven use
 * cases from the navigation and trial-list packages, each resolved from the scope by its exact
 * type. Nothing is taken from the parameters holder, so callers cannot vary what gets injected per
 * request.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface
import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface
import com.belvania.fieldtrials.mvvm.usecase.navigation.MoveToSyncScreenUseCase
import com.belvania.fieldtrials.mvvm.usecase.navigation.OpenFilterUseCase
import com.belvania.fieldtrials.mvvm.usecase.navigation.OpenSendFeedbackUseCase
import com.belvania.fieldtrials.mvvm.usecase.navigation.OpenSettingsUseCase
import com.belvania.fieldtrials.mvvm.usecase.navigation.StartPlayStoreUseCase
import com.belvania.fieldtrials.mvvm.usecase.navigation.StartQRReaderUseCase
import com.belvania.fieldtrials.mvvm.usecase.triallist.ChangeSearchTextUseCase
import com.belvania.fieldtrials.mvvm.usecase.triallist.ClearTrialSyncChangesUseCase
import com.belvania.fieldtrials.mvvm.usecase.triallist.LoadListUseCase
import com.belvania.fieldtrials.mvvm.usecase.triallist.RefreshSyncedTrialsUseCase
import com.belvania.fieldtrials.mvvm.usecase.triallist.ToggleSyncEnablingUseCase
import com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialListPagerViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TrialListPagerViewModelDefinition :
    Function2<Scope, ParametersHolder, TrialListPagerViewModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): TrialListPagerViewModel {
        // Positional order must match the constructor exactly. ToggleSyncEnablingUseCase is also
        // requested by TrialListByTrialViewModelDefinition, so whether both view models share one
        // instance depends on how that type is registered, not on this code.
        return TrialListPagerViewModel(
            scope.get<ResourceProviderInterface>(),
            scope.get<TrialListRepositoryInterface>(),
            scope.get<ChangeSearchTextUseCase>(),
            scope.get<ToggleSyncEnablingUseCase>(),
            scope.get<MoveToSyncScreenUseCase>(),
            scope.get<OpenFilterUseCase>(),
            scope.get<OpenSendFeedbackUseCase>(),
            scope.get<OpenSettingsUseCase>(),
            scope.get<ClearTrialSyncChangesUseCase>(),
            scope.get<StartPlayStoreUseCase>(),
            scope.get<LoadListUseCase>(),
            scope.get<RefreshSyncedTrialsUseCase>(),
            scope.get<StartQRReaderUseCase>(),
        )
    }

}
