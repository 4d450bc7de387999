/*
 * Abstraction for showing a BaseNotification locally, so handlers can wrap one another.
 */
package com.belvania.fieldtrials.messaging

import com.elberix.evrivel.quicktrialscore.notification.BaseNotification

interface LocalNotificationHandlerInterface {
    fun showLocalNotification(notification: BaseNotification)
}
