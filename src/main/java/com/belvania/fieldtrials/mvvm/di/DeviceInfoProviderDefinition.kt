/*
 * Builds an AndroidDeviceInfoProvider from the device_identifier of a Device constructed with the
 * scope's Android Context. A new Device is created on every invocation, and the ParametersHolder
 * is ignored.
 */
package com.belvania.fieldtrials.mvvm.di

import android.content.Context
import com.elberix.evrivel.quicktrialscore.networking.utils.AndroidDeviceInfoProvider
import com.elberix.evrivel.quicktrialscore.networking.utils.DeviceInfoProvider
import com.belvania.fieldtrials.sync.api.data.Device
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DeviceInfoProviderDefinition : Function2<Scope, ParametersHolder, DeviceInfoProvider> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DeviceInfoProvider = AndroidDeviceInfoProvider(
        Device(scope.get<Context>()).device_identifier
    )
}
