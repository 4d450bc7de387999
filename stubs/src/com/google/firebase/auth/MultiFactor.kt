// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), not the real library: only the
// members the app calls, working against the in-memory standin.auth.StandInAuthServer.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import standin.auth.StandInAuthServer

/** The second factors of a signed-in user. */
class MultiFactor internal constructor(private val user: FirebaseUser) {

    val session: Task<MultiFactorSession>
        get() = FirebaseAuth.attempt { MultiFactorSession(user.live()) }

    val enrolledFactors: List<MultiFactorInfo>
        get() = StandInAuthServer.factors(user.account).map { TotpMultiFactorInfo(it) }

    /** Needs a recent sign-in and a verified email, and the code must match the new secret. */
    fun enroll(multiFactorAssertion: MultiFactorAssertion, displayName: String?): Task<Void?> = FirebaseAuth.attempt {
        val account = user.live()
        StandInAuthServer.requireRecentSignIn(account)
        if (!account.emailVerified) {
            throw StandInAuthServer.AuthFailure("ERROR_UNVERIFIED_EMAIL", "This operation requires a verified email.")
        }
        val secret = (multiFactorAssertion as TotpMultiFactorAssertion).secret
            ?: throw StandInAuthServer.AuthFailure("ERROR_INTERNAL_ERROR", "Not an enrollment assertion.")
        if (secret.session.account.uid != account.uid || !StandInAuthServer.checkTotp(secret.key, multiFactorAssertion.code)) {
            throw StandInAuthServer.AuthFailure("ERROR_INVALID_VERIFICATION_CODE", "The verification code is invalid.")
        }
        StandInAuthServer.enrolFactor(account, displayName, secret.key)
        null
    }

    fun unenroll(factorInfo: MultiFactorInfo): Task<Void?> = FirebaseAuth.attempt {
        val account = user.live()
        StandInAuthServer.requireRecentSignIn(account)
        if (!StandInAuthServer.removeFactor(account, factorInfo.uid)) {
            throw StandInAuthServer.AuthFailure("ERROR_MULTI_FACTOR_INFO_NOT_FOUND", "The factor is not enrolled.")
        }
        null
    }
}

/** Proof that the user just signed in, for starting an enrollment. */
class MultiFactorSession internal constructor(internal val account: StandInAuthServer.Account)

open class MultiFactorAssertion internal constructor()

open class MultiFactorInfo internal constructor(
    val uid: String,
    val displayName: String?,
    /** Seconds since the epoch, as Firebase reports it. */
    val enrollmentTimestamp: Long,
)

class TotpMultiFactorInfo internal constructor(factor: StandInAuthServer.Factor) :
    MultiFactorInfo(factor.uid, factor.displayName, factor.enrollmentTimestamp / 1000)

/** Phone factors are not offered by this stand-in; the type exists for the app's checks. */
class PhoneMultiFactorInfo internal constructor(uid: String, displayName: String?, enrollmentTimestamp: Long) :
    MultiFactorInfo(uid, displayName, enrollmentTimestamp)

/** The sign-in step that is waiting for its second factor. */
class MultiFactorResolver internal constructor(
    private val auth: FirebaseAuth,
    private val account: StandInAuthServer.Account,
) {
    val hints: List<MultiFactorInfo>
        get() = StandInAuthServer.factors(account).map { TotpMultiFactorInfo(it) }

    fun resolveSignIn(assertion: MultiFactorAssertion): Task<AuthResult> = FirebaseAuth.attempt {
        val totp = assertion as TotpMultiFactorAssertion
        val factor = StandInAuthServer.factors(account).firstOrNull { it.uid == totp.enrollmentId }
            ?: throw StandInAuthServer.AuthFailure("ERROR_MULTI_FACTOR_INFO_NOT_FOUND", "The factor is not enrolled.")
        if (!StandInAuthServer.checkTotp(factor.secret, totp.code)) {
            throw StandInAuthServer.AuthFailure("ERROR_INVALID_VERIFICATION_CODE", "The verification code is invalid.")
        }
        auth.complete(account)
    }
}
