/*
 * Decorates another LocalNotificationHandlerInterface with a login check: it forwards the
 * notification only while the session reports a logged-in user. Otherwise it logs an analytics
 * task event with the reason and message id, and nothing is shown.
 */
package com.belvania.fieldtrials.messaging

import com.elberix.evrivel.quicktrialscore.notification.BaseNotification
import com.belvania.fieldtrials.analytics.AnalyticEvents
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.session.SessionInterface

class LocalNotificationSessionHandler(
    private val session: SessionInterface,
    private val localNotificationHandler: LocalNotificationHandlerInterface,
    private val analytics: EvriVelAnalyticsInterface
) : LocalNotificationHandlerInterface {
    override fun showLocalNotification(notification: BaseNotification) {
        if (!session.isLoggedIn()) {
            // The message id may be null here.
            analytics.logEvent(AnalyticEvents.TaskEvent("show_notification_error", mutableMapOf("reason" to "user_not_logged_in", "message_id" to notification.messageId)))
            return
        }
        localNotificationHandler.showLocalNotification(notification)
    }
}
