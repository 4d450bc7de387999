// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), not the real library: only the
// members the app calls, working against the in-memory standin.auth.StandInAuthServer.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import standin.auth.StandInAuthServer

class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    internal var account: StandInAuthServer.Account,
) {
    private var token: Pair<String, Long>? = null
    private var emailVerified = account.emailVerified

    val uid: String get() = account.uid
    val displayName: String? get() = account.displayName
    val email: String? get() = account.email
    val tenantId: String? get() = account.tenantId

    /** As of the sign-in or the last reload(). */
    val isEmailVerified: Boolean get() = emailVerified

    val multiFactor: MultiFactor = MultiFactor(this)

    /** A token stays valid for an hour; forceRefresh issues a new one anyway. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = FirebaseAuth.attempt {
        val current = token
        val fresh = if (!forceRefresh && current != null && current.second - 5 * 60 * 1000 > StandInAuthServer.clock()) current
        else StandInAuthServer.issueIdToken(live()).also { token = it }
        GetTokenResult(fresh.first)
    }

    fun reload(): Task<Void?> = FirebaseAuth.attempt {
        emailVerified = live().emailVerified
        null
    }

    fun delete(): Task<Void?> = FirebaseAuth.attempt {
        val account = live()
        StandInAuthServer.requireRecentSignIn(account)
        StandInAuthServer.deleteAccount(account)
        auth.dropUser(this)
        null
    }

    fun sendEmailVerification(): Task<Void?> = FirebaseAuth.attempt {
        StandInAuthServer.recordVerificationMail(live())
        null
    }

    /** The account as the server has it now; gone when it was deleted meanwhile. */
    internal fun live(): StandInAuthServer.Account =
        StandInAuthServer.account(account.tenantId, account.uid)?.also { account = it }
            ?: throw StandInAuthServer.AuthFailure("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
}
