package com.belvania.fieldtrials.messaging

import Cg.Y0_2
import Cg.g0_2
import Qc.Logger
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import analytics.AnalyticEvent
import analytics.AnalyticsEventSink
import app.notification.NotificationTokenHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import vb.MessageParser
import vb.NotificationPresenter

class QTFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        private val TAG = javaClass.simpleName
    }

    /**
     * Cancelled in onDestroy, so a token registration still running when the service is destroyed
     * is abandoned.
     */
    private val scope = CoroutineScope(Y0_2.b(null, 1, null) + g0_2.b())

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private val tokenRegistrar by inject<NotificationTokenHandler>()

    private val messageParser by inject<MessageParser>()

    private val notificationPresenter by inject<NotificationPresenter>()

    private val analyticsTracker
            by inject<AnalyticsEventSink>()

    override fun onMessageReceived(message: RemoteMessage) {
        Logger.log(TAG, "remote message received, id ${message.t()}")
        val properties = mapOf("message_id" to message.t())
        // Tracked before parsing, so every received message is counted even if it never shows a
        // notification.
        analyticsTracker.trackEvent(AnalyticEvent.TaskEvent("remote_message_received", properties))
        super.onMessageReceived(message)
        // A message the parser returns null for is dropped here without showing anything.
        val notification = messageParser.parse(message) ?: return
        notificationPresenter.show(notification)
    }

    override fun onNewToken(token: String) {
        Logger.log(TAG, "received new FCM token.")
        analyticsTracker.trackEvent(AnalyticEvent.TaskEvent("new_fcm_token"))
        // Registration runs on the service scope so this callback returns without waiting for it.
        scope.launch { tokenRegistrar.registerToken(token) }
    }
}
