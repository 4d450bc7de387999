package auth3

import app.signin.AuthError
import com.google.firebase.auth.FirebaseAuthMultiFactorException

/** Keeps the resolver of a sign-in that needs its second factor, under the returned resolver id. */
interface MfaHandler {
    fun onMfaRequired(exception: FirebaseAuthMultiFactorException): AuthError.MfaRequired
}
