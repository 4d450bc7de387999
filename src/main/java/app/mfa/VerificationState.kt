package app.mfa

/**
 * The objects hold no data. AwaitingCode and VerificationError both carry the list of available
 * factors.
 */
sealed class VerificationState {
    object Idle : VerificationState()
    object Verifying : VerificationState()
    object Verified : VerificationState()
    object Cancelled : VerificationState()
    data class AwaitingCode(val availableFactors: List<String>) : VerificationState()
    data class Error(val message: String) : VerificationState()
    data class VerificationError(
        val message: String,
        val availableFactors: List<String>,
    ) : VerificationState()
}
