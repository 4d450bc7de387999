package app.signin

/**
 * Extends Exception so each case can be thrown, and every subclass overrides message with a
 * non-null string.
 */
sealed class AuthError : Exception() {
    data class SignInFailed(override val message: String) : AuthError()

    /**
     * MFA was challenged on sign-in. Carries an opaque resolver info string
     * so the caller can continue the challenge.
     */
    data class MfaRequired(val resolverInfo: String, override val message: String) : AuthError()

    /** The verification code entered was wrong. */
    data class InvalidVerificationCode(override val message: String) : AuthError()

    data class EnrollmentFailed(override val message: String) : AuthError()

    data class UnenrollmentFailed(override val message: String) : AuthError()

    /** A recent login is required. */
    data class RecentLoginRequired(
        override val message: String = "Recent login required"
    ) : AuthError()

    /**
     * Catch-all for failures that fit no other case.
     */
    data class Unknown(override val message: String) : AuthError()
}
