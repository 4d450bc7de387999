/*
 * Koin definition that returns the cloud storage API service from scope.getGCAPI() and ignores any
 * parameters passed to it.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.network.CloudStorageApiService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CloudStorageApiServiceDefinition : (Scope, ParametersHolder) -> CloudStorageApiService {
    override fun invoke(scope: Scope, parameters: ParametersHolder) = scope.getGCAPI()
}
