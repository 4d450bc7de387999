/*
 * Shows a BaseNotification as a system notification on the app's single channel; tapping it opens
 * LoginActivity. Each call first makes sure the channel exists, then builds and posts the
 * notification, keyed by its message id.
 */
package com.belvania.fieldtrials.messaging

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.elberix.evrivel.quicktrialscore.notification.BaseNotification
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.mvvm.ui.login.LoginActivity

class LocalNotificationHandler(private val context: Context) : LocalNotificationHandlerInterface {

    companion object {
        /**
         * Shared by the channel created in createNotificationChannel and the builder, so both must
         * use this same id.
         */
        private const val NOTIFICATION_CHANNEL_ID = "qt_notification_channel_id"
    }

    override fun showLocalNotification(notification: BaseNotification) {
        // Runs before every post because on Android 8.0 and later a notification on a channel that
        // does not exist is not shown; recreating an existing channel id does not add a second
        // one.
        createNotificationChannel()

        val title: CharSequence = notification.title
        val notificationBuilder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.logo_square)
            .setContentTitle(title)
            .setContentText(notification.message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(buildAppStartIntent())
            .setAutoCancel(true)

        // Notifications with equal message ids reuse one id and replace each other; every
        // notification without a message id uses id 0, so a newer one replaces the older.
        NotificationManagerCompat.from(context)
                .notify(notification.messageId?.hashCode() ?: 0, notificationBuilder.build())
    }

    private fun buildAppStartIntent(): PendingIntent {
        // Request code 0 and FLAG_UPDATE_CURRENT mean all notifications share one PendingIntent,
        // which only starts LoginActivity.
        return PendingIntent.getActivity(context, 0,
            Intent(context, LoginActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26; below that, the builder's PRIORITY_HIGH applies instead
        // of the channel importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = context.getString(R.string.qt_default_notification_channel_name)
            val channelDescription = context.getString(R.string.qt_default_notification_channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance).apply {
                description = channelDescription
            }
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
