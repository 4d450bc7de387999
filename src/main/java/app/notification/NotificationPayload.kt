package app.notification

/**
 * Notification payload.
 */
class NotificationPayload(
    /** Optional tag of the notification. */
    val tag: String?,
    /** Title shown in the notification. */
    val title: String,
    /** Message body displayed in the notification. */
    val message: String,
    /** Action attached to the notification. */
    private val action: NotificationAction,
)
