/*
 * Koin definition for SyncProgressViewModel that needs nothing from the scope.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.sync.fragment.SyncProgressViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SyncProgressViewModelDefinition : Function2<Scope, ParametersHolder, SyncProgressViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SyncProgressViewModel {
        // The no-argument constructor is called on each invocation; scope and parameters go
        // unread.
        return SyncProgressViewModel()
    }
}
