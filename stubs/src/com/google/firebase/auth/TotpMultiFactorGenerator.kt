// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), not the real library: only the
// members the app calls, working against the in-memory standin.auth.StandInAuthServer.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import java.net.URLEncoder
import standin.auth.StandInAuthServer

object TotpMultiFactorGenerator {
    /** A new random secret for the session's user. */
    @JvmStatic
    fun generateSecret(session: MultiFactorSession): Task<TotpSecret> =
        FirebaseAuth.attempt { TotpSecret(session, StandInAuthServer.newSecret()) }

    @JvmStatic
    fun getAssertionForEnrollment(totpSecret: TotpSecret, oneTimePassword: String): TotpMultiFactorAssertion =
        TotpMultiFactorAssertion(oneTimePassword, totpSecret, null)

    @JvmStatic
    fun getAssertionForSignIn(enrollmentId: String, oneTimePassword: String): TotpMultiFactorAssertion =
        TotpMultiFactorAssertion(oneTimePassword, null, enrollmentId)
}

class TotpMultiFactorAssertion internal constructor(
    internal val code: String,
    internal val secret: TotpSecret?,
    internal val enrollmentId: String?,
) : MultiFactorAssertion()

/** Secret of a TOTP enrollment in progress: SHA1, six digits, 30 seconds. */
class TotpSecret internal constructor(internal val session: MultiFactorSession, internal val key: ByteArray) {

    val sharedSecretKey: String = StandInAuthServer.base32Encode(key)

    fun generateQrCodeUrl(accountName: String, issuer: String): String =
        "otpauth://totp/" + enc(accountName) + "?secret=" + sharedSecretKey + "&issuer=" + enc(issuer) +
            "&algorithm=SHA1&digits=6&period=30"

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
