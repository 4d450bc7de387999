/*
 * Contract for turning an Intent or a Firebase RemoteMessage into a BaseNotification, with null
 * meaning the push could not be used.
 */
package com.belvania.fieldtrials.messaging

import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.elberix.evrivel.quicktrialscore.notification.BaseNotification

interface NotificationDataParserInterface {
    fun parseNotificationIntent(intent: Intent): BaseNotification?
    fun parseRemoteMessage(remoteMessage: RemoteMessage): BaseNotification?
}
