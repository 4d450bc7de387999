/*
 * Creates a MoveToRegularSyncUseCase from the Router in the Koin scope.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.base.Router
import com.belvania.fieldtrials.mvvm.usecase.navigation.MoveToRegularSyncUseCase
import com.belvania.fieldtrials.mvvm.usecase.navigation.MoveToRegularSyncUseCaseInterface
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The function type returns MoveToRegularSyncUseCaseInterface, so anything registered through this
 * object is exposed as the interface rather than the concrete class.
 */
internal object MoveToRegularSyncUseCaseDefinition : (Scope, ParametersHolder) -> MoveToRegularSyncUseCaseInterface {
    override fun invoke(scope: Scope, parameters: ParametersHolder)  = MoveToRegularSyncUseCase(scope.get<Router>(null,null))
}
