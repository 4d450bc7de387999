package app.signin

/** Why a sign-in failed. Only a collision with another sign-in method has its own code. */
enum class AuthErrorCode {
    ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL,
    UNKNOWN
}
