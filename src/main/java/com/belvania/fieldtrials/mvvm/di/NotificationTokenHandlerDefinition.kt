/*
 * Koin definition that assembles the core's DefaultNotificationTokenHandler from four unqualified
 * bindings in the scope: the DataStoreManager, DeviceInfoProvider, API and AnalyticService.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import com.elberix.evrivel.quicktrialscore.datastore.DataStoreManager
import com.elberix.evrivel.quicktrialscore.networking.API
import com.elberix.evrivel.quicktrialscore.networking.utils.DeviceInfoProvider
import com.elberix.evrivel.quicktrialscore.notification.DefaultNotificationTokenHandler
import com.elberix.evrivel.quicktrialscore.notification.NotificationTokenHandler
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object NotificationTokenHandlerDefinition : (Scope, ParametersHolder) -> NotificationTokenHandler {
    /**
     * Each dependency is looked up by type alone, so Koin fails with an error when resolving this
     * if any of the four is missing from the scope.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        DefaultNotificationTokenHandler(
            dataStoreManager = scope.get<DataStoreManager>(),
            deviceInfoProvider = scope.get<DeviceInfoProvider>(),
            api = scope.get<API>(),
            analytic = scope.get<AnalyticService>()
        )
}
