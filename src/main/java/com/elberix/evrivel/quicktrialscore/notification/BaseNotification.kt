/*
 * Holds one notification's optional id, title, text and the action it triggers.
 */
package com.elberix.evrivel.quicktrialscore.notification

class BaseNotification(
    val messageId: String?,
    val title: String,
    val message: String,
    val action: NotificationAction
)
