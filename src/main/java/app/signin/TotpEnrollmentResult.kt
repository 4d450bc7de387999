/*
 * Outcome of starting a TOTP enrollment: its session, or an error.
 */
package app.signin

sealed class TotpEnrollmentResult {
    data class Success(val session: EnrollmentSession) : TotpEnrollmentResult()

    data class Failure(val error: AuthError) : TotpEnrollmentResult()
}
