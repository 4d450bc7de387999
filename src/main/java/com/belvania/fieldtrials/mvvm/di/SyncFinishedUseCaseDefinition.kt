/*
 * Creates a SyncFinishedUseCase from the scope's TrialListRepositoryInterface.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface
import com.belvania.fieldtrials.mvvm.usecase.SyncFinishedUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SyncFinishedUseCaseDefinition : (Scope, ParametersHolder) -> SyncFinishedUseCase {
    /**
     * Resolution uses no qualifier and no parameters, so the scope must hold a default
     * TrialListRepositoryInterface binding.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder) = SyncFinishedUseCase(scope.get<TrialListRepositoryInterface>(null, null))
}
