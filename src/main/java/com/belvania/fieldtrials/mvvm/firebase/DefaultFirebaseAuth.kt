/*
 * Wraps the Firebase Auth and FirebaseUI instances of the app named "auth" to read the signed-in
 * user, set a tenant, sign out, send email verification and build sign-in intents. Both instances
 * are resolved once at construction, so that named FirebaseApp must be initialized before this
 * class is created. The Google and Microsoft intents offer the same two providers and differ only
 * in which one is the default. The password intent offers email sign-in alone. A non-blank email
 * is passed on as a prefilled account or hint in all three intents.
 */
package com.belvania.fieldtrials.mvvm.firebase

import android.content.Context
import android.content.Intent

import com.firebase.ui.auth.AuthUI
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.belvania.fieldtrials.R

class DefaultFirebaseAuth: FirebaseAuthInterface {
    /**
     * FirebaseApp.getInstance(name) throws if no app with this name was initialized, so
     * construction fails instead of falling back to the default app.
     */
    private val auth = FirebaseAuth.getInstance(FirebaseApp.getInstance(AUTH_APP_NAME))
    private val authUI = AuthUI.getInstance(AUTH_APP_NAME)

    /**
     * Read from the auth instance on each access rather than cached, so it follows sign-in and
     * sign-out.
     */
    override val user: FirebaseUser?
        get() = auth.currentUser

    /**
     * Sets the tenant on the shared auth instance, so it applies to sign-ins started after this
     * call.
     */
    override fun setTenantId(tenantId: String) {
        auth.tenantId = tenantId
    }

    override fun signOut(context: Context): Task<Void> {
        return authUI.signOut(context)
    }

    override fun getGoogleLoginIntent(email: String?): Intent {
        val googleConfigBuilder = AuthUI.IdpConfig.GoogleBuilder()
        val microsoftConfigBuilder = AuthUI.IdpConfig.MicrosoftBuilder()
        // A null or blank email leaves both providers unconfigured; otherwise Google pre-selects
        // that account and Microsoft receives it as login_hint.
        if (!email.isNullOrBlank()) {
            googleConfigBuilder.setSignInOptions(GoogleSignInOptions.Builder()
                    .setAccountName(email)
                    .build())
            microsoftConfigBuilder.setCustomParameters(mapOf("login_hint" to email))
        }
        val googleConfig = googleConfigBuilder.build()
        val microsoftConfig = microsoftConfigBuilder.build()
        return authUI.createSignInIntentBuilder()
                .setLogo(R.drawable.logo_square)
                .setTheme(R.style.FieldTrialsThemeBase)
                .setAvailableProviders(arrayListOf(googleConfig, microsoftConfig))
                .setDefaultProvider(googleConfig)
                .setIsSmartLockEnabled(false)
                .build()
    }

    override fun getMicrosoftLoginIntent(email: String?): Intent {
        val googleConfigBuilder = AuthUI.IdpConfig.GoogleBuilder()
        val microsoftConfigBuilder = AuthUI.IdpConfig.MicrosoftBuilder()
        if (!email.isNullOrBlank()) {
            googleConfigBuilder.setSignInOptions(GoogleSignInOptions.Builder()
                    .setAccountName(email)
                    .build())
            microsoftConfigBuilder.setCustomParameters(mapOf("login_hint" to email))
        }
        val googleConfig = googleConfigBuilder.build()
        val microsoftConfig = microsoftConfigBuilder.build()
        return authUI.createSignInIntentBuilder()
                .setLogo(R.drawable.logo_square)
                .setTheme(R.style.FieldTrialsThemeBase)
                .setAvailableProviders(arrayListOf(googleConfig, microsoftConfig))
                .setDefaultProvider(microsoftConfig)
                .setIsSmartLockEnabled(false)
                .build()
    }

    override fun getPasswordLoginIntent(email: String?): Intent {
        val emailConfigBuilder = AuthUI.IdpConfig.EmailBuilder()
                .setAllowNewAccounts(false)
        if (!email.isNullOrBlank()) {
            emailConfigBuilder.setDefaultEmail(email)
        }
        val passwordConfig = emailConfigBuilder.build()
        return authUI.createSignInIntentBuilder()
                .setLogo(R.drawable.logo_square)
                .setTheme(R.style.FieldTrialsThemeBase)
                .setAvailableProviders(arrayListOf(passwordConfig))
                .setIsSmartLockEnabled(false)
                .build()
    }

    /**
     * Returns null, and sends nothing, when no user is signed in.
     */
    override fun sendEmailVerification(): Task<Void>? {
        return auth.currentUser?.sendEmailVerification()
    }

    companion object {
        const val AUTH_APP_NAME = "auth"
    }
}
