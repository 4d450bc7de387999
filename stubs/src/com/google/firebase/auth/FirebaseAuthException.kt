// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), not the real library: only the
// members the app calls, working against the in-memory standin.auth.StandInAuthServer.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

open class FirebaseAuthException(val errorCode: String, detailMessage: String) : FirebaseException(detailMessage)

class FirebaseAuthInvalidCredentialsException(errorCode: String, detailMessage: String) :
    FirebaseAuthException(errorCode, detailMessage)

class FirebaseAuthRecentLoginRequiredException(errorCode: String, detailMessage: String) :
    FirebaseAuthException(errorCode, detailMessage)

class FirebaseAuthUserCollisionException(errorCode: String, detailMessage: String) :
    FirebaseAuthException(errorCode, detailMessage)

/** The first sign-in step passed; resolver finishes it with a second factor. */
class FirebaseAuthMultiFactorException(errorCode: String, detailMessage: String, val resolver: MultiFactorResolver) :
    FirebaseAuthException(errorCode, detailMessage)
