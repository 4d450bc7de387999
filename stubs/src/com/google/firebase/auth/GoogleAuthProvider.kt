// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), not the real library: only the
// members the app calls, working against the in-memory standin.auth.StandInAuthServer.
package com.google.firebase.auth

import standin.auth.StandInAuthServer

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential(StandInAuthServer.GOOGLE, idToken.orEmpty())
}
