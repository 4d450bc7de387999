/*
 * Adapts a FirebaseAuth instance to the AuthBackend interface by forwarding each call to it and
 * turning the signed-in Firebase user into SessionInfo; every user-related call yields null or
 * does nothing when nobody is signed in.
 */
package auth3

import app.signin.SessionInfo
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.tasks.await
import login.AuthBackend

class FirebaseAuthRepository(private val auth: FirebaseAuth) : AuthBackend {

    override suspend fun signOut() = auth.signOut()

    override fun getCurrentUser(): SessionInfo? =
        auth.currentUser?.toUserInfo()

    override suspend fun getIdToken(forceRefresh: Boolean): String? =
        auth.currentUser?.getIdToken(forceRefresh)?.await()?.token

    override suspend fun reloadCurrentUser(): SessionInfo? {
        // Reload refreshes the user's fields from the server, so the user is read again
        // afterwards; a failed reload throws out of this method.
        auth.currentUser?.reload()?.await()
        return auth.currentUser?.toUserInfo()
    }

    override suspend fun sendPasswordResetEmail(email: String) {
        auth.sendPasswordResetEmail(email).await()
    }

    /**
     * The returned task is not awaited, so this returns before the email is sent and its outcome
     * is not reported.
     */
    override fun sendVerificationEmail() {
        auth.currentUser?.sendEmailVerification()
    }

    override fun deleteCurrentUser() {
        auth.currentUser?.delete()
    }

    override fun setTenantId(tenantId: String) {
        auth.setTenantId(tenantId)
    }
}
