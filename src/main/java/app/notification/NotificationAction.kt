package app.notification

/**
 * Actions supported from notification.
 */
enum class NotificationAction {
    NOTIFY,

    NAVIGATE,
    /**
     * The semicolon ends the entries and is required before the companion object.
     */
    ;

    companion object
}
