package app.di

import com.belvania.fieldtrials.messaging.LocalNotificationHandlerInterface
import com.belvania.fieldtrials.mvvm.di.LocalNotificationHandlerDefinition
import com.belvania.fieldtrials.mvvm.di.LocalNotificationSessionHandlerDefinition
import com.belvania.fieldtrials.mvvm.di.SyncMinRequiredAppVersionDefinition
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Push notifications and the server's minimum app version. Part of AppModules.getAppModule().
 */
internal val notifyModule = module {
    // QTFirebaseMessagingService shows remote messages through the unqualified handler, which
    // passes them on to the base handler only while a user is signed in; both are rebuilt on
    // every lookup.
    factory<LocalNotificationHandlerInterface>(definition = LocalNotificationSessionHandlerDefinition)
    factory<LocalNotificationHandlerInterface>(named("base_notification_handler"), definition = LocalNotificationHandlerDefinition)
    single(definition = SyncMinRequiredAppVersionDefinition)
}
