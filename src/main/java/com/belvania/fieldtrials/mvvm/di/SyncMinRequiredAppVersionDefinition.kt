/*
 * Builds a SyncMinRequiredAppVersion from the AppServerInterface resolved in the Koin scope. It
 * takes no caller parameters and creates a new instance on every invocation.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.network.AppServerInterface
import com.belvania.fieldtrials.sync.SyncMinRequiredAppVersion
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SyncMinRequiredAppVersionDefinition : Function2<Scope, ParametersHolder, SyncMinRequiredAppVersion> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SyncMinRequiredAppVersion =
        SyncMinRequiredAppVersion(scope.get<AppServerInterface>())
}
