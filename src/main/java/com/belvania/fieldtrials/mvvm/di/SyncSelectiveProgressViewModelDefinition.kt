/*
 * Koin definition that builds SyncSelectiveProgressViewModel from two dependencies the resolving
 * scope supplies by type.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface
import com.belvania.fieldtrials.mvvm.repository.SyncRepositoryInterface
import com.belvania.fieldtrials.sync.fragment.SyncSelectiveProgressViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SyncSelectiveProgressViewModelDefinition : Function2<Scope, ParametersHolder, SyncSelectiveProgressViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SyncSelectiveProgressViewModel {
        // The repository comes first and the resource provider second, matching the constructor's
        // positional order; a missing binding for either makes get throw.
        return SyncSelectiveProgressViewModel(
            scope.get<SyncRepositoryInterface>(),
            scope.get<ResourceProviderInterface>(),
        )
    }
}
