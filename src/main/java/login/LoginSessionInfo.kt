package login

import app.signin.LoginProvider

/** What is stored about the last sign-in. */
interface LoginSessionInfo {
    /** Slug of the tenant last signed in to. */
    val storedToken: String?

    /** Provider of the last sign-in; null when none is stored. */
    val storedProvider: LoginProvider?

    /** True when a signed-in user is stored. */
    val hasStoredUser: Boolean
}
