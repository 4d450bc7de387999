package app.signin

/**
 * The signed-in account as the auth backend reports it. email is null for accounts that have
 * none.
 */
data class SessionInfo(
    val uid: String,
    val displayName: String?,
    val email: String?,
    val isEmailVerified: Boolean
)
