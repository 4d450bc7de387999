/*
 * Builds a BaseRequestProvider from two parts: a new AndroidAppVersionProvider wrapping the
 * scope's Android Context, and the DeviceInfoProvider resolved from the same scope. Any
 * ParametersHolder passed to it is ignored.
 */
package com.belvania.fieldtrials.mvvm.di

import android.content.Context
import com.elberix.evrivel.quicktrialscore.networking.utils.AndroidAppVersionProvider
import com.elberix.evrivel.quicktrialscore.networking.utils.BaseRequestProvider
import com.elberix.evrivel.quicktrialscore.networking.utils.DeviceInfoProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object BaseRequestProviderDefinition : Function2<Scope, ParametersHolder, BaseRequestProvider> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BaseRequestProvider = BaseRequestProvider(
        AndroidAppVersionProvider(scope.get<Context>()),
        scope.get<DeviceInfoProvider>()
    )
}
