// Stand-in for the Google account picker that Google Sign-In opens (not a real screen): the test
// or start command that plays the user answers the sign-in intent with result(email).
package standin.auth

import android.content.Intent

object GoogleAccountPicker {
    const val ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    const val EXTRA_ACCOUNT_NAME = "standin.account_name"
    const val EXTRA_ID_TOKEN_REQUESTED = "standin.id_token_requested"
    const val EXTRA_EMAIL = "standin.email"

    /** The picker's answer to [signInIntent]: the user picked the Google account [email]. */
    fun result(signInIntent: Intent, email: String): Intent =
        Intent()
            .putExtra(EXTRA_EMAIL, email)
            .putExtra(EXTRA_ID_TOKEN_REQUESTED, signInIntent.getBooleanExtra(EXTRA_ID_TOKEN_REQUESTED, false))

    /** The account preselected in [signInIntent], if the app named one. */
    fun preselected(signInIntent: Intent): String? = signInIntent.getStringExtra(EXTRA_ACCOUNT_NAME)
}
