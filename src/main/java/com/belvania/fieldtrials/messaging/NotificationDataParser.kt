/*
 * Turns an incoming push, either the launch Intent extras or a Firebase RemoteMessage, into a
 * BaseNotification. Both paths read the message id, title, message and action, and return null
 * when the action does not name a NotificationAction constant.
 */
package com.belvania.fieldtrials.messaging

import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.elberix.evrivel.quicktrialscore.notification.BaseNotification
import com.elberix.evrivel.quicktrialscore.notification.NotificationAction
import java.util.Locale

class NotificationDataParser : NotificationDataParserInterface {

    companion object {
        /**
         * Message id key under which the message id is read from the Intent extras.
         */
        private const val NOTIFICATION_MESSAGE_ID_KEY = "google.message_id"
        private const val NOTIFICATION_MESSAGE_KEY = "message"
        private const val NOTIFICATION_TITLE_KEY = "title"
        private const val NOTIFICATION_ACTION_KEY = "action"
    }

    override fun parseNotificationIntent(intent: Intent): BaseNotification? {
        val messageId = intent.getStringExtra(NOTIFICATION_MESSAGE_ID_KEY)
        // The Intent path falls back to "N/A" for title and message, so only the action can make
        // it fail.
        val title = intent.getStringExtra(NOTIFICATION_TITLE_KEY) ?: "N/A"
        val message = intent.getStringExtra(NOTIFICATION_MESSAGE_KEY) ?: "N/A"
        // A missing or unknown action yields null.
        val action = intent.getStringExtra(NOTIFICATION_ACTION_KEY)?.uppercase(Locale.ROOT)?.let {
            // valueOf throws on names that match no constant; runCatching turns that into null.
            // Matching is case-insensitive only because the input was uppercased, so "abc" is
            // looked up as "ABC".
            runCatching { NotificationAction.valueOf(it) }.getOrNull()
        } ?: return null

        return BaseNotification(messageId, title, message, action)
    }

    override fun parseRemoteMessage(remoteMessage: RemoteMessage): BaseNotification? {
        val messageId = remoteMessage.messageId
        // Unlike the Intent path, a missing notification title or body rejects the message.
        val title = remoteMessage.notification?.title ?: return null
        val message = remoteMessage.notification?.body ?: return null
        val action = remoteMessage.data[NOTIFICATION_ACTION_KEY]?.uppercase(Locale.ROOT)?.let {
            runCatching { NotificationAction.valueOf(it) }.getOrNull()
        } ?: return null

        return BaseNotification(messageId, title, message, action)
    }
}
