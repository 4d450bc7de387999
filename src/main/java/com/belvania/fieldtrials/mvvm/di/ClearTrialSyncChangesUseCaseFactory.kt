/*
 * Builds a ClearTrialSyncChangesUseCase for Koin. It matches Koin's definition shape, a scope plus
 * parameters, and passes in the TrialListRepositoryInterface that the calling scope resolves when
 * the definition runs.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface
import com.belvania.fieldtrials.mvvm.usecase.triallist.ClearTrialSyncChangesUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object ClearTrialSyncChangesUseCaseFactory :
    Function2<Scope, ParametersHolder, ClearTrialSyncChangesUseCase> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ClearTrialSyncChangesUseCase =
        ClearTrialSyncChangesUseCase(scope.get<TrialListRepositoryInterface>())
}
