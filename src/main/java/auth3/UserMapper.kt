/*
 * Copies a Firebase user's id, name, email and verification flag into SessionInfo.
 */
package auth3

import app.signin.SessionInfo
import com.google.firebase.auth.FirebaseUser

internal fun FirebaseUser.toUserInfo(): SessionInfo {
    return SessionInfo(
        uid = uid,
        displayName = displayName,
        email = email,
        isEmailVerified = isEmailVerified
    )
}
