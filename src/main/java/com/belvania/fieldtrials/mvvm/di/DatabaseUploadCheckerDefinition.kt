/*
 * Builds a DatabaseUploadChecker from the ValueProviderInterface resolved in the Koin scope. It
 * ignores the ParametersHolder, so callers cannot pass anything in.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.firebase.ValueProviderInterface
import com.belvania.fieldtrials.sync.DatabaseUploadChecker
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DatabaseUploadCheckerDefinition : Function2<Scope, ParametersHolder, DatabaseUploadChecker> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DatabaseUploadChecker =
        DatabaseUploadChecker(scope.get<ValueProviderInterface>())
}
