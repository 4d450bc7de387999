/*
 * Adapts the session to the networking TokenProvider by passing on its Firebase ID token, or null,
 * unchanged.
 */
package com.belvania.fieldtrials.session

import com.elberix.evrivel.quicktrialscore.networking.utils.TokenProvider

class FirebaseAuthTokenProvider(private val session: SessionInterface) : TokenProvider {

    override suspend fun getToken(): String? {
        return session.getAuthToken()
    }
}
