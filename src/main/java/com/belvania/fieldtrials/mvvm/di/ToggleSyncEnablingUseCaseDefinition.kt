/*
 * Builds a ToggleSyncEnablingUseCase for Koin, handing it the TrialListRepositoryInterface that
 * the given scope resolves.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface
import com.belvania.fieldtrials.mvvm.usecase.triallist.ToggleSyncEnablingUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ToggleSyncEnablingUseCaseDefinition : (Scope, ParametersHolder) -> ToggleSyncEnablingUseCase {
    /**
     * Injection parameters are accepted to fit the definition signature but are unused.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder) : ToggleSyncEnablingUseCase = ToggleSyncEnablingUseCase(scope.get<TrialListRepositoryInterface>(null,null))
}
