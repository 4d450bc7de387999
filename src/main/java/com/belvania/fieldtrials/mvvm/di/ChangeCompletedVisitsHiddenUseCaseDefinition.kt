/*
 * Builds a ChangeCompletedVisitsHiddenUseCase for Koin by resolving the
 * TrialListRepositoryInterface binding from the given scope, and ignores the parameters holder.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface
import com.belvania.fieldtrials.mvvm.usecase.triallist.ChangeCompletedVisitsHiddenUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ChangeCompletedVisitsHiddenUseCaseDefinition : (Scope, ParametersHolder) -> ChangeCompletedVisitsHiddenUseCase {
    /**
     * The null qualifier and null parameters select the default, unqualified repository binding.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder) = ChangeCompletedVisitsHiddenUseCase(scope.get<TrialListRepositoryInterface>(null,null))
}
