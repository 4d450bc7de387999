/*
 * Koin definition for SyncViewModel that resolves three collaborators from the scope and adds a
 * coroutine dispatcher itself.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.sync.database.DatabaseUploader
import com.belvania.fieldtrials.mvvm.viewmodel.sync.SupportFlagHandler
import com.belvania.fieldtrials.mvvm.viewmodel.sync.SyncIssueReporter
import com.belvania.fieldtrials.mvvm.viewmodel.sync.SyncViewModel

import kotlinx.coroutines.Dispatchers

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SyncViewModelDefinition : Function2<Scope, ParametersHolder, SyncViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SyncViewModel {
        // Dispatchers.IO is passed directly rather than looked up, so the dispatcher cannot be
        // replaced through Koin bindings; changing it means editing this call.
        return SyncViewModel(
            scope.get<DatabaseUploader>(),
            scope.get<SupportFlagHandler>(),
            scope.get<SyncIssueReporter>(),
            Dispatchers.IO,
        )
    }
}
