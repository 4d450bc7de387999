/*
 * Creates a RefreshSyncedTrialsUseCase bound to the TrialListRepositoryInterface the Koin scope
 * provides.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface
import com.belvania.fieldtrials.mvvm.usecase.triallist.RefreshSyncedTrialsUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object RefreshSyncedTrialsUseCaseDefinition: (Scope, ParametersHolder) -> RefreshSyncedTrialsUseCase {
    /**
     * The two nulls request the default binding without injection parameters, and the supplied
     * parameters are ignored.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder)  = RefreshSyncedTrialsUseCase(scope.get<TrialListRepositoryInterface>(null,null))
}
