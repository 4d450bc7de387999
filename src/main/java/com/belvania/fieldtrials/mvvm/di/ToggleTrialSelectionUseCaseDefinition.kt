/*
 * Koin definition that produces a ToggleTrialSelectionUseCase backed by the
 * TrialListRepositoryInterface found in the scope.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface
import com.belvania.fieldtrials.mvvm.usecase.triallist.ToggleTrialSelectionUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ToggleTrialSelectionUseCaseDefinition: (Scope, ParametersHolder) -> ToggleTrialSelectionUseCase {
    /**
     * The default unqualified repository binding is requested, and Koin throws if the scope cannot
     * supply it.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder) : ToggleTrialSelectionUseCase = ToggleTrialSelectionUseCase(scope.get<TrialListRepositoryInterface>(null, null))
}
