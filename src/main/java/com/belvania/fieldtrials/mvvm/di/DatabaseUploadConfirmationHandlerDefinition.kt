/*
 * Builds the DatabaseUploadConfirmationHandler from three scope dependencies: the API type that
 * ApiDefinition produces, the BaseRequestProvider and the AnalyticService. Resolving the API here
 * can set off its whole HTTP client setup unless the scope already holds an instance.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import com.elberix.evrivel.quicktrialscore.networking.API
import com.elberix.evrivel.quicktrialscore.networking.utils.BaseRequestProvider
import com.elberix.evrivel.quicktrialscore.sync.database.DatabaseUploadConfirmationHandler
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DatabaseUploadConfirmationHandlerDefinition : Function2<Scope, ParametersHolder, DatabaseUploadConfirmationHandler> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DatabaseUploadConfirmationHandler =
        DatabaseUploadConfirmationHandler(
            scope.get<API>(), scope.get<BaseRequestProvider>(), scope.get<AnalyticService>()
        )
}
