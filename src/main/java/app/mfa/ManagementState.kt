/*
 * States of the MFA factor management screen; only Success carries the factor list, so every other
 * state shows none.
 */
package app.mfa

import app.signin.MfaEnrolledFactor

sealed class ManagementState {
    object Loading : ManagementState()
    data class Success(val enrolledFactors: List<MfaEnrolledFactor>) : ManagementState()
    data class Error(val message: String) : ManagementState()
    /**
     * factorUid is private, so observers can't read it.
     */
    data class Unenrolling(private val factorUid: String) : ManagementState()
    data class UnenrollError(val message: String) : ManagementState()
    data class ReauthenticationRequired(val message: String) : ManagementState()
}
