/*
 * States of the TOTP sign-in verification screen. AwaitingCode and VerificationError carry the
 * enrolled factors, and Error holds only a message.
 */
package app.mfa

import app.signin.MfaEnrolledFactor

sealed class VerificationState {
    object Idle : VerificationState()
    object Verifying : VerificationState()
    object Verified : VerificationState()
    object Cancelled : VerificationState()
    data class AwaitingCode(val availableFactors: List<MfaEnrolledFactor>) : VerificationState()
    data class Error(val message: String) : VerificationState()
    data class VerificationError(
        val message: String,
        val availableFactors: List<MfaEnrolledFactor>,
    ) : VerificationState()
}
