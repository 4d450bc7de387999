/*
 * Creates SyncActivityViewModel as a Koin definition, taking the scope that resolves it and the
 * injection parameters, and fills all seven constructor arguments by type lookups in that scope.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.managers.SettingsInterface
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface
import com.belvania.fieldtrials.mvvm.persistence.TenantManagerInterface
import com.belvania.fieldtrials.mvvm.repository.SyncRepositoryInterface
import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface
import com.belvania.fieldtrials.mvvm.usecase.navigation.MoveToRegularSyncUseCaseInterface
import com.belvania.fieldtrials.mvvm.viewmodel.sync.SyncActivityViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SyncActivityViewModelDefinition :
    Function2<Scope, ParametersHolder, SyncActivityViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SyncActivityViewModel {
        // Arguments are positional, so their order must match the SyncActivityViewModel
        // constructor; each is requested under the exact type named here, so a binding registered
        // only under another type will not match and get throws.
        return SyncActivityViewModel(
            scope.get<SyncRepositoryInterface>(),
            scope.get<TrialListRepositoryInterface>(),
            scope.get<ResourceProviderInterface>(),
            scope.get<MoveToRegularSyncUseCaseInterface>(),
            scope.get<TenantManagerInterface>(),
            scope.get<SettingsInterface>(),
            scope.get<EvriVelAnalyticsInterface>(),
        )
    }
}
