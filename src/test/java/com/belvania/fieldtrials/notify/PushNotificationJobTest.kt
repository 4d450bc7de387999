package com.belvania.fieldtrials.notify

import android.app.Application
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.belvania.fieldtrials.AppSteps
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.messaging.QTFirebaseMessagingService
import com.belvania.fieldtrials.mvvm.ui.login.LoginActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Push notifications: the app's FCM service (QTFirebaseMessagingService, started as the system starts it)
 * hands a new token to the token handler, which sends it to the server for the signed-in user's tenant; a remote
 * message with a title, a body and an action is shown as a notification on qt_notification_channel_id that opens the
 * launcher, one without a title is dropped (NotificationDataParser.parseRemoteMessage gives null), and so is every
 * message while nobody is signed in (LocalNotificationSessionHandler).
 */
@RunWith(RobolectricTestRunner::class)
class PushNotificationJobTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun newTokenReachesTheServer() {
        AppSteps(compose).toMainScreen()
        Robolectric.setupService(QTFirebaseMessagingService::class.java).onNewToken("fcm-token-anna-1")
        compose.waitUntil(AppSteps.TIMEOUT) {
            backend.server.data()["tenants"].first { it["slug"].asText() == "acme" }["fcm_tokens"]
                .any { it["token"].asText() == "fcm-token-anna-1" && it["user"].asText() == "anna@acme.example" }
        }
    }

    @Test
    fun remoteMessageShowsNotificationThatOpensTheLauncher() {
        AppSteps(compose).toMainScreen()
        val service = Robolectric.setupService(QTFirebaseMessagingService::class.java)
        service.onMessageReceived(message("m-1", "Trial 101", "New visit scheduled"))
        service.onMessageReceived(message("m-2", null, "A message without a title"))
        shadowOf(Looper.getMainLooper()).idle()

        val manager = app.getSystemService(NotificationManager::class.java)
        val shown = shadowOf(manager).allNotifications
        assertEquals(1, shown.size)
        val notification = shown.single()
        assertEquals("qt_notification_channel_id", notification.channelId)
        assertEquals("Trial 101", notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString())
        assertEquals("New visit scheduled", notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        assertEquals(LoginActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun remoteMessageWhileSignedOutShowsNothing() {
        Robolectric.setupService(QTFirebaseMessagingService::class.java).onMessageReceived(message("m-3", "Trial 101", "New visit scheduled"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    /** A message as FCM delivers it: the notification part under gcm.n.*, the data part as plain keys. */
    private fun message(id: String, title: String?, body: String) = RemoteMessage(Bundle().apply {
        putString("google.message_id", id)
        putString("gcm.n.e", "1")
        title?.let { putString("gcm.n.title", it) }
        putString("gcm.n.body", body)
        putString("action", "notify")
    })

    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
