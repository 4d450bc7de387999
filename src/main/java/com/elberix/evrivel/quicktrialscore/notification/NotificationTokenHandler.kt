/*
 * Contract for storing a push token and later sending it to the server.
 */
package com.elberix.evrivel.quicktrialscore.notification

interface NotificationTokenHandler {
    suspend fun saveToken(token: String)
    suspend fun sendTokenToServer()
}
