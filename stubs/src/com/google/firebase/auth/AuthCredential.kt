// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), not the real library: only the
// members the app calls, working against the in-memory standin.auth.StandInAuthServer.
package com.google.firebase.auth

/** A provider's proof of a sign-in: its ID token. */
open class AuthCredential internal constructor(
    val provider: String,
    internal val idToken: String,
)
