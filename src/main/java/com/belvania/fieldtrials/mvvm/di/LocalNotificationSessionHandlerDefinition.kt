/*
 * Koin definition that wraps a base notification handler in a session-aware
 * LocalNotificationSessionHandler, both exposed as LocalNotificationHandlerInterface.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.messaging.LocalNotificationHandlerInterface
import com.belvania.fieldtrials.messaging.LocalNotificationSessionHandler
import com.belvania.fieldtrials.session.SessionInterface
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object LocalNotificationSessionHandlerDefinition : (Scope, ParametersHolder) -> LocalNotificationHandlerInterface {
    /**
     * The inner handler must be registered under the "base_notification_handler" qualifier, while
     * the session and analytics come from unqualified bindings in the same scope.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        LocalNotificationSessionHandler(
            session = scope.get<SessionInterface>(),
            localNotificationHandler = scope.get<LocalNotificationHandlerInterface>(named("base_notification_handler")),
            analytics = scope.get<EvriVelAnalyticsInterface>()
        )
}
