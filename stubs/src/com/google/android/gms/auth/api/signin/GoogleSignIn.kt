// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), not the real library:
// only the members the app calls. GoogleSignInOptions and GoogleSignInAccount are the real classes
// (play-services-base); the account picker is the caller of the sign-in intent, which answers with
// standin.auth.GoogleAccountPicker.result(email).
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import standin.auth.GoogleAccountPicker
import standin.auth.StandInAuthServer

object GoogleSignIn {

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient =
        GoogleSignInClient(options)

    /**
     * The account the user picked. No pick (back pressed) is SIGN_IN_CANCELLED; an address that
     * is no Google account is SIGN_IN_FAILED.
     */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(GoogleAccountPicker.EXTRA_EMAIL)
            ?: return Tasks.forException(ApiException(Status(SIGN_IN_CANCELLED, "Sign in cancelled")))
        if (!StandInAuthServer.providerAccountExists(StandInAuthServer.GOOGLE, email)) {
            return Tasks.forException(ApiException(Status(SIGN_IN_FAILED, "No Google account $email")))
        }
        val idToken = if (data.getBooleanExtra(GoogleAccountPicker.EXTRA_ID_TOKEN_REQUESTED, false)) {
            StandInAuthServer.issueProviderToken(StandInAuthServer.GOOGLE, email)
        } else {
            null
        }
        val account = GoogleSignInAccount.zaa(
            email, idToken, email, null, null, null, null,
            StandInAuthServer.clock() / 1000 + 3600, email, emptySet<Scope>(),
        )
        return Tasks.forResult(account)
    }

    private const val SIGN_IN_CANCELLED = 12501
    private const val SIGN_IN_FAILED = 12500
}

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    /** Opens the account picker; the account name of the options is preselected there. */
    val signInIntent: Intent
        get() = Intent(GoogleAccountPicker.ACTION)
            .putExtra(GoogleAccountPicker.EXTRA_ACCOUNT_NAME, options.account?.name)
            .putExtra(GoogleAccountPicker.EXTRA_ID_TOKEN_REQUESTED, options.isIdTokenRequested)
}
