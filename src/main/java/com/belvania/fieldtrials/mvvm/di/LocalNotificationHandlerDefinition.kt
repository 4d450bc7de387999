/*
 * Koin definition that builds the plain LocalNotificationHandler from the Android context alone,
 * exposed as LocalNotificationHandlerInterface; it takes nothing else from the scope and ignores
 * parameters.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.messaging.LocalNotificationHandler
import com.belvania.fieldtrials.messaging.LocalNotificationHandlerInterface
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object LocalNotificationHandlerDefinition: (Scope, ParametersHolder) -> LocalNotificationHandlerInterface {
    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        LocalNotificationHandler(context = scope.androidContext())
}
