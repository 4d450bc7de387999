package app.mfa

import app.signin.EnrollmentSession

/** States of the MFA enrollment flow. */
sealed class MfaEnrollmentState {
    /** The email address has to be verified before enrollment can start. */
    data class EmailVerificationRequired(
        val message: String,
        val verificationSent: Boolean = false,
        val isChecking: Boolean = false,
        val sendError: String? = null
    ) : MfaEnrollmentState()

    /** The QR code for the authenticator setup is shown. */
    data class ShowQrCode(val totpInfo: EnrollmentSession) : MfaEnrollmentState()

    /** The entered code is being verified. */
    object Verifying : MfaEnrollmentState()

    /** The verification code has been successfully verified. */
    object Verified : MfaEnrollmentState()

    /** Verification of the entered code failed. */
    data class VerificationError(val message: String, val totpInfo: EnrollmentSession) :
        MfaEnrollmentState()

    /** Normal loading state during the MFA process. */
    object Loading :
        MfaEnrollmentState()

    /** Recent sign-in is required before MFA enrollment can continue. */
    data class ReauthenticationRequired(val message: String) : MfaEnrollmentState()

    /** Generic error during the enrollment process. */
    data class Error(val message: String) : MfaEnrollmentState()

    /**
     * Like Loading, Verifying and Verified, this holds no data; only ShowQrCode and
     * VerificationError carry an EnrollmentSession, so moving to any other state, this one
     * included, holds no session.
     */
    object Idle : MfaEnrollmentState()
}
