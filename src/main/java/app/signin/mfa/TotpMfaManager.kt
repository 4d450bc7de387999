package app.signin.mfa

import app.signin.AuthResult
import app.signin.EnrolledFactorsResult
import app.signin.EnrollmentSession
import app.signin.TotpEnrollmentResult

/** TOTP second factor: enrollment, sign-in verification and the list of enrolled factors. */
interface TotpMfaManager {
    suspend fun startTotpEnrollment(): TotpEnrollmentResult

    suspend fun completeTotpEnrollment(
        enrollmentSession: EnrollmentSession,
        verificationCode: String,
        displayName: String?
    ): AuthResult

    /** mfaResolverId is the resolver id from the sign-in's MFA challenge. */
    suspend fun verifyTotpSignIn(
        mfaResolverId: String,
        verificationCode: String,
        factorUid: String?
    ): AuthResult

    suspend fun getEnrolledFactors(): EnrolledFactorsResult

    suspend fun unenrollFactor(factorUid: String): AuthResult
}
