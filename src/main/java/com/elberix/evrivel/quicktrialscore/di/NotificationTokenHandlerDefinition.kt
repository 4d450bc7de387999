package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import com.elberix.evrivel.quicktrialscore.datastore.DataStoreManager
import com.elberix.evrivel.quicktrialscore.networking.API
import com.elberix.evrivel.quicktrialscore.networking.utils.DeviceInfoProvider
import com.elberix.evrivel.quicktrialscore.notification.DefaultNotificationTokenHandler
import com.elberix.evrivel.quicktrialscore.notification.NotificationTokenHandler
import org.koin.core.definition.Definition

/**
 * Provides dependencies for [NotificationTokenHandler].
 *
 * Required Parameters:
 *     dataStoreManager (`DataStoreManager`): The Data Store Manager to interact with the local data store.
 *     deviceInfoProvider (`DeviceInfoProvider`): Provides information about the device.
 *     api (`API`): The network API.
 *     analyticsService (`AnalyticService`): The analytics service.
 */
internal val NotificationTokenHandlerDefinition: Definition<NotificationTokenHandler> = { parameters ->
    DefaultNotificationTokenHandler(
        dataStoreManager = parameters.get<DataStoreManager>(),
        deviceInfoProvider = parameters.get<DeviceInfoProvider>(),
        api = parameters.get<API>(),
        analytic = parameters.get<AnalyticService>()
    )
}
