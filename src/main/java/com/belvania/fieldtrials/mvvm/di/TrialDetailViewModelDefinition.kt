/*
 * Koin definition that builds TrialDetailViewModel from a detail provider and a SavedStateHandle,
 * both looked up in the resolving scope.
 */
package com.belvania.fieldtrials.mvvm.di

import androidx.lifecycle.SavedStateHandle

import com.belvania.fieldtrials.activities.TrialDetailViewModel
import com.belvania.fieldtrials.siteselection.TrialDetailProviderInterface

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TrialDetailViewModelDefinition : Function2<Scope, ParametersHolder, TrialDetailViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): TrialDetailViewModel {
        // The SavedStateHandle is resolved like any other dependency, so get throws if the scope
        // cannot supply one.
        return TrialDetailViewModel(
            scope.get<TrialDetailProviderInterface>(),
            scope.get<SavedStateHandle>(),
        )
    }
}
