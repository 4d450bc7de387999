package auth

import android.content.Context

/** Account operations of the signed-in user. */
interface AuthOperations {
    /** Signs out and clears the user's data; false when a step failed. */
    fun logOut(context: Context): Boolean

    /** Clears the tenant's data so another tenant can be chosen; false when that failed. */
    fun changeTenant(): Boolean

    /** The current user's ID token, or null when there is none. */
    fun getFirebaseIdToken(): String?

    fun isLoggedIn(): Boolean
}
