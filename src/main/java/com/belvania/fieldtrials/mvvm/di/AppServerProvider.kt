/*
 * Koin factory for AppServerInterface: it resolves the API endpoint and the CloudStorageApiService
 * from the scope and passes both, in that order, to AppServer.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.networking.API
import com.belvania.fieldtrials.mvvm.network.AppServer
import com.belvania.fieldtrials.mvvm.network.AppServerInterface
import com.belvania.fieldtrials.mvvm.network.CloudStorageApiService

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AppServerProvider: (Scope, ParametersHolder) -> AppServerInterface {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): AppServerInterface {
        // Both lookups must have definitions in the scope, or resolution fails before AppServer is
        // built.
        val endpoint = scope.get<API>()
        val cloudStorageService = scope.get<CloudStorageApiService>()
        return AppServer(
            endpoint,
            cloudStorageService
        )
    }
}
