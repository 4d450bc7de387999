// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), not the real library: only the
// members the app calls, working against the in-memory standin.auth.StandInAuthServer.
package com.google.firebase.auth

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.android.gms.tasks.Tasks
import standin.auth.StandInAuthServer

class FirebaseAuth private constructor() {

    /** The signed-in user; null after signOut or before any sign-in. */
    var currentUser: FirebaseUser? = null
        private set

    /** Tenant that sign-ins go to; null is the project itself. */
    var tenantId: String? = null
        private set

    fun setTenantId(tenantId: String) {
        this.tenantId = tenantId
    }

    fun signOut() {
        currentUser = null
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        attempt { signedIn(StandInAuthServer.signInWithPassword(tenantId, email, password)) }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = attempt {
        val email = StandInAuthServer.verifyProviderToken(credential.provider, credential.idToken)
            ?: throw StandInAuthServer.AuthFailure("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.")
        signedIn(StandInAuthServer.signInWithProvider(tenantId, credential.provider, email))
    }

    /**
     * The provider's web page: it signs in the account named by the login_hint, or else the
     * account the user picks there (StandInAuthServer.chooseProviderAccount). With neither, the
     * user closed the page.
     */
    fun startActivityForSignInWithProvider(activity: Activity, provider: OAuthProvider): Task<AuthResult> = attempt {
        val email = StandInAuthServer.providerPageChoice(provider.providerId, provider.customParameters["login_hint"])
            ?: throw StandInAuthServer.AuthFailure("ERROR_WEB_CONTEXT_CANCELED", "The web operation was canceled by the user.")
        if (!StandInAuthServer.providerAccountExists(provider.providerId, email)) {
            throw StandInAuthServer.AuthFailure("ERROR_WEB_CONTEXT_CANCELED", "No ${provider.providerId} account $email.")
        }
        signedIn(StandInAuthServer.signInWithProvider(tenantId, provider.providerId, email))
    }

    fun sendPasswordResetEmail(email: String): Task<Void?> = attempt {
        if (!email.contains('@')) throw StandInAuthServer.AuthFailure("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        // As with Firebase's email enumeration protection, an unknown address also succeeds; a
        // mail goes out only to a known one (the record says which).
        StandInAuthServer.recordPasswordReset(tenantId, email)
        null
    }

    /** A password or provider sign-in passed; with enrolled factors the second step is still due. */
    internal fun signedIn(account: StandInAuthServer.Account): AuthResult {
        if (StandInAuthServer.factors(account).isNotEmpty()) {
            throw FirebaseAuthMultiFactorException(
                "ERROR_MULTI_FACTOR_AUTH_REQUIRED",
                "Please complete a second factor challenge to finish signing into this account.",
                MultiFactorResolver(this, account),
            )
        }
        return complete(account)
    }

    internal fun complete(account: StandInAuthServer.Account): AuthResult {
        StandInAuthServer.markSignedIn(account)
        val user = FirebaseUser(this, account)
        currentUser = user
        return SignInResult(user)
    }

    internal fun dropUser(user: FirebaseUser) {
        if (currentUser === user) currentUser = null
    }

    private class SignInResult(override val user: FirebaseUser?) : AuthResult

    companion object {
        private var app: FirebaseApp? = null
        private var instance: FirebaseAuth? = null

        /** One instance per default FirebaseApp, as the library keeps it (a new process starts signed out). */
        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseAuth {
            val current = FirebaseApp.getInstance()
            if (current !== app) {
                app = current
                instance = FirebaseAuth()
            }
            return instance!!
        }

        /** Runs one server call as a finished Task; the server's refusals become Firebase exceptions. */
        internal fun <T> attempt(call: () -> T): Task<T> =
            try {
                Tasks.forResult(call())
            } catch (e: StandInAuthServer.AuthFailure) {
                Tasks.forException(toFirebase(e))
            } catch (e: FirebaseAuthException) {
                Tasks.forException(e)
            }

        internal fun toFirebase(e: StandInAuthServer.AuthFailure): FirebaseAuthException = when (e.code) {
            "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL" -> FirebaseAuthUserCollisionException(e.code, e.message!!)
            "ERROR_REQUIRES_RECENT_LOGIN" -> FirebaseAuthRecentLoginRequiredException(e.code, e.message!!)
            "ERROR_INVALID_CREDENTIAL", "ERROR_INVALID_VERIFICATION_CODE", "ERROR_INVALID_EMAIL" ->
                FirebaseAuthInvalidCredentialsException(e.code, e.message!!)
            else -> FirebaseAuthException(e.code, e.message!!)
        }
    }
}
