/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. Each message is logged and
 * reported to analytics, then passed to an injected parser; when that yields a notification, an
 * injected presenter shows it locally. New tokens are logged, tracked, and saved through the token
 * handler on a coroutine scope that lives as long as the service.
 */
package com.belvania.fieldtrials.messaging

import app.messages.android.Logger
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import analytics.AnalyticEvent
import analytics.AnalyticsEventSink
import com.elberix.evrivel.quicktrialscore.notification.NotificationTokenHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

class QTFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        private val TAG = javaClass.simpleName
    }

    /**
     * SupervisorJob keeps one failed token save from cancelling the scope for later saves, and the
     * IO dispatcher keeps saving off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onDestroy() {
        // Cancels any token save still running so it does not outlive the service.
        scope.cancel()
        super.onDestroy()
    }

    private val tokenRegistrar by inject<NotificationTokenHandler>()

    private val messageParser by inject<NotificationDataParserInterface>()

    private val notificationPresenter by inject<LocalNotificationHandlerInterface>()

    private val analyticsTracker
            by inject<AnalyticsEventSink>()

    override fun onMessageReceived(message: RemoteMessage) {
        Logger.log(TAG, "remote message received, id ${message.messageId}")
        val properties = mutableMapOf<String, Any?>("message_id" to message.messageId)
        analyticsTracker.trackEvent(AnalyticEvent.TaskEvent("remote_message_received", properties))
        super.onMessageReceived(message)
        // A null parse result ends handling with nothing shown, though the analytics event has
        // already been sent.
        val notification = messageParser.parseRemoteMessage(message) ?: return
        notificationPresenter.showLocalNotification(notification)
    }

    override fun onNewToken(token: String) {
        Logger.log(TAG, "received new FCM token.")
        analyticsTracker.trackEvent(AnalyticEvent.TaskEvent("new_fcm_token"))
        // onNewToken returns before the save finishes.
        scope.launch { tokenRegistrar.saveToken(token) }
    }
}
