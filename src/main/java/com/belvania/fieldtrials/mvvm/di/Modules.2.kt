package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.usecase.navigation.OpenSendFeedbackUseCase
import com.belvania.fieldtrials.mvvm.viewmodel.main.MainActivityViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val viewModelModule = module {
    // Each get() is resolved by type when the view model is created; a missing definition fails at
    // runtime, not compile time.
    viewModel { MainActivityViewModel(get(), get(), get()) }

    // Passing the scope and the injection parameters lets values given through parametersOf reach
    // the definition.
    viewModel { LoginViewModelDefinition.self(this, it) }

    viewModel { MyTrialsViewModelDefinition.self(this, it) }

    viewModel { VisitListViewpagerViewModelDefinition.self(this, it) }

    viewModel { RegistrationViewModelDefinition.self(this, it) }

    viewModel { MySettingsViewModelDefinition.self(this, it) }

    viewModel { SelectTrialViewModelDefinition.self(this, it) }

    viewModel { FirstSyncViewModelDefinition.self(this, it) }

    viewModel { VisitListViewModelDefinition.self(this, it) }

    viewModel { MapViewModelDefinition.self(this, it) }

    viewModel { RewardsViewModelDefinition.self(this, it) }

    viewModel { SyncViewModelDefinition.self(this, it) }
}

val useCaseModule = module {
    // factory builds a new instance on every resolution.
    factory { LoadListUseCaseDefinition.self(this, it) }

    factory { SelectTrialUseCaseDefinition.self(this, it) }

    factory { ToggleTrialSelectionUseCaseDefinition.self(this, it) }

    factory { ChangeSearchTextUseCaseDefinition.self(this, it) }

    factory { ToggleSyncEnablingUseCaseDefinition.self(this, it) }

    factory { MoveToSyncScreenUseCaseDefinition.self(this, it) }

    factory { OpenFilterUseCaseDefinition.self(this, it) }

    factory { NavigateBackUseCaseDefinition.self(this, it) }

    factory { OpenSendFeedbackUseCase(get()) }

    factory { OpenSettingsUseCaseDefinition.self(this, it) }

    factory { SaveFilterUseCaseDefinition.self(this, it) }

    factory { ClearTrialSyncChangesUseCaseDefinition.self(this, it) }

    factory { StartPlayStoreUseCaseDefinition.self(this, it) }

    factory { ChangeCompletedVisitsHiddenUseCaseDefinition.self(this, it) }

    factory { StartOverviewUseCaseDefinition.self(this, it) }

    factory { SyncFinishedUseCaseDefinition.self(this, it) }

    factory { CloseSoftKeyboardUseCaseDefinition.self(this, it) }

    factory { RefreshSyncedTrialsUseCaseDefinition.self(this, it) }

    factory { MoveToRegularSyncUseCaseInterfaceDefinition.self(this, it) }

    factory { StartQRReaderUseCaseDefinition.self(this, it) }

    factory { StartVisitSelectionUseCaseDefinition.self(this, it) }

    // Unlike the factories above, single keeps one instance for the whole Koin context, so any
    // state it holds is shared by every caller.
    single { ShowStorageWarningUseCaseDefinition.self(this, it) }
}
