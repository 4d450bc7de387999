/*
 * Builds a MoveToSyncScreenUseCase from two scope lookups: a Router and a
 * ShowStorageWarningUseCase. The second is the type ShowStorageWarningUseCaseDefinition builds, so
 * that object also needs to be reachable from this scope.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.base.Router
import com.belvania.fieldtrials.mvvm.usecase.ShowStorageWarningUseCase
import com.belvania.fieldtrials.mvvm.usecase.navigation.MoveToSyncScreenUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MoveToSyncScreenUseCaseDefinition : (Scope, ParametersHolder) -> MoveToSyncScreenUseCase {
    override fun invoke(scope: Scope, parameters: ParametersHolder) : MoveToSyncScreenUseCase {
        // Each dependency is fetched by type with no qualifier and no parameters.
        return MoveToSyncScreenUseCase(scope.get<Router>(null,null), scope.get<ShowStorageWarningUseCase>(null, null))
    }
}
