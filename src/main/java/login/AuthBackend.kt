package login

import app.signin.SessionInfo

/** The account side of sign-in: the current user, tokens, tenant, reset and verification mails. */
interface AuthBackend {
    suspend fun signOut()

    /** Null when nobody is signed in. */
    fun getCurrentUser(): SessionInfo?

    suspend fun getIdToken(forceRefresh: Boolean): String?

    /** Reloads the current user from the backend first, so e.g. email verification is fresh. */
    suspend fun reloadCurrentUser(): SessionInfo?

    suspend fun sendPasswordResetEmail(email: String)

    /** Sends the current user a mail to verify the address. */
    fun sendVerificationEmail()

    fun deleteCurrentUser()

    /** The auth tenant that later sign-ins go to. */
    fun setTenantId(tenantId: String)
}
