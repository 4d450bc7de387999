/*
 * Exposes the session's ID token through AsyncAction by calling getFirebaseIdToken.
 */
package auth

import app.auth.AsyncAction

class SessionTokenProvider(private val session: AuthOperations) : AsyncAction<String?> {
    override suspend fun execute(): String? = session.getFirebaseIdToken()
}
