package app.signin

/** Outcome of one sign-in attempt through the AuthUiBridge. */
sealed class SignInResult {
    data class Success(val session: SessionInfo) : SignInResult()

    data class Error(val code: AuthErrorCode, val message: String?) : SignInResult()

    /** The user backed out of the provider's own sign-in screen. */
    object Cancelled : SignInResult()

    /**
     * The password or provider step passed, and a second factor is needed. resolver is the id
     * under which the MFA manager keeps the pending resolver.
     */
    data class MfaChallenge(
        val resolver: String,
        val factors: List<MfaEnrolledFactor>
    ) : SignInResult()
}
