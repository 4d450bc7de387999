/*
 * Runs the interactive sign-in flows (Google, Microsoft, Apple and email/password) against
 * FirebaseAuth and turns each outcome into a SignInResult. Google sign-in starts an activity
 * through a launcher registered at construction, then suspends on a continuation held in
 * pendingContinuation until the launcher callback resumes it. The account's ID token is then
 * exchanged for a Firebase credential. The Firebase-based paths catch a multi-factor exception and
 * turn it into an MfaChallenge listing the enrolled factors; any other exception becomes an Error
 * through mapAuthErrorCode.
 */
package auth3

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts
import app.signin.AuthErrorCode
import app.signin.MfaEnrolledFactor
import app.signin.SignInResult
import app.signin.mfa.TotpMfaManager
import com.belvania.fieldtrials.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthMultiFactorException
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.OAuthProvider
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.TotpMultiFactorInfo
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import login.AuthUiBridge

class SignInRepository(
    private val auth: FirebaseAuth,
    private val totpMfaManager: TotpMfaManager,
    private val mfaExceptionHandler: MfaHandler,
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller
) : AuthUiBridge {

    /**
     * Holds the one Google sign-in waiting for an activity result; it is set in signInWithGoogle
     * and cleared by the launcher callback or on cancellation, so only one such flow can run at a
     * time.
     */
    private var pendingContinuation: CancellableContinuation<GoogleSignInAccount?>? = null

    // Resumes the waiting Google sign-in with the picked account, or with null when it failed.
    private val signInLauncher = activityResultCaller.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        val cont = pendingContinuation
        // Cleared before resuming so a new Google sign-in is allowed once this one ends; a
        // continuation already cancelled is not resumed.
        pendingContinuation = null
        if (cont == null || !cont.isActive) return@registerForActivityResult
        try {
            val account = GoogleSignIn
                .getSignedInAccountFromIntent(result.data)
                .getResult(ApiException::class.java)
            cont.resume(account, null)
        } catch (e: ApiException) {
            // Any ApiException resumes with null, which signInWithGoogle reports as Cancelled
            // rather than Error.
            cont.resume(null, null)
        }
    }

    /**
     * SignInRequest is the only action handled, and it is dispatched by provider.
     */
    override suspend fun signIn(request: app.signin.SignInAction): SignInResult {
        return when (request) {
            is app.signin.SignInAction.SignInRequest ->
                signInWithProviderType(request.provider, request.email, request.password)
        }
    }

    private suspend fun signInWithProviderType(
        provider: app.signin.LoginProvider,
        email: String?,
        password: String?
    ): SignInResult {
        return when (provider) {
            app.signin.LoginProvider.GOOGLE ->
                signInWithGoogle(email)

            app.signin.LoginProvider.MICROSOFT ->
                signInWithOAuthProvider("microsoft.com", email)

            app.signin.LoginProvider.APPLE ->
                signInWithOAuthProvider("apple.com", email)

            app.signin.LoginProvider.PASSWORD ->
                signInWithPassword(email, password)
        }
    }

    private suspend fun signInWithGoogle(email: String?): SignInResult {
        if (pendingContinuation != null) {
            return SignInResult.Error(AuthErrorCode.UNKNOWN, "Auth flow already in progress")
        }

        // The web client id makes Google return an ID token that Firebase can accept, and a
        // non-blank email preselects that account in the picker.
        val googleOptions = GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(
                activity.getString(R.string.default_web_client_id)
            )
            .requestEmail()
            .also { if (!email.isNullOrBlank()) it.setAccountName(email) }
            .build()

        val client = GoogleSignIn.getClient(activity, googleOptions)

        // Suspends until the launcher callback resumes with an account, or with null on failure.
        val account = suspendCancellableCoroutine<GoogleSignInAccount?> { cont ->
            pendingContinuation = cont
            signInLauncher.launch(client.signInIntent)
            // If the caller's coroutine is cancelled while waiting, the field is cleared so the
            // next Google sign-in is not rejected as already in progress.
            cont.invokeOnCancellation { pendingContinuation = null }
        }

        // A null account means either the user backed out or the ApiException above.
        if (account == null) return SignInResult.Cancelled

        val idToken = account.idToken
            ?: return SignInResult.Error(AuthErrorCode.UNKNOWN, "No ID token from Google Sign-In")

        // Only the ID token is passed; the access token argument is null.
        return signInWithCredential(GoogleAuthProvider.getCredential(idToken, null))
    }

    private suspend fun signInWithOAuthProvider(providerId: String, loginHint: String?): SignInResult {
        // A non-blank hint is sent as login_hint so the provider can prefill the account.
        val provider = OAuthProvider
            .newBuilder(providerId)
            .also { builder ->
                if (!loginHint.isNullOrBlank())
                    builder.addCustomParameter("login_hint", loginHint)
            }
            .build()

        return try {
            // Firebase runs the provider's web sign-in in front of the activity and completes the
            // task when it returns.
            val result = auth.startActivityForSignInWithProvider(activity, provider).await()
            val user = result.user
            if (user != null) {
                val info = user.toUserInfo()
                if (info != null) return SignInResult.Success(info)
            }
            SignInResult.Error(AuthErrorCode.UNKNOWN, "Signed in but user is null")
        } catch (e: FirebaseAuthMultiFactorException) {
            toMfaErrorResult(e)
        } catch (e: Exception) {
            SignInResult.Error(mapAuthErrorCode(e), e.message)
        }
    }

    private suspend fun signInWithPassword(email: String?, password: String?): SignInResult {
        // Blank or missing credentials are rejected before any network call.
        if (email.isNullOrBlank() || password.isNullOrBlank()) {
            return SignInResult.Error(AuthErrorCode.UNKNOWN, "Email and password are required")
        }
        return try {
            val result = auth.signInWithEmailAndPassword(email, password).await()
            val user = result.user
            if (user != null) {
                val info = user.toUserInfo()
                if (info != null) return SignInResult.Success(info)
            }
            SignInResult.Error(AuthErrorCode.UNKNOWN, "Signed in but user is null")
        } catch (e: FirebaseAuthMultiFactorException) {
            toMfaErrorResult(e)
        } catch (e: Exception) {
            SignInResult.Error(mapAuthErrorCode(e), e.message)
        }
    }

    private suspend fun signInWithCredential(credential: AuthCredential): SignInResult {
        return try {
            val result = auth.signInWithCredential(credential).await()
            val user = result.user
            if (user != null) {
                val info = user.toUserInfo()
                if (info != null) return SignInResult.Success(info)
            }
            SignInResult.Error(AuthErrorCode.UNKNOWN, "Signed in but user is null")
        } catch (e: FirebaseAuthMultiFactorException) {
            toMfaErrorResult(e)
        } catch (e: Exception) {
            SignInResult.Error(mapAuthErrorCode(e), e.message)
        }
    }

    private fun toMfaErrorResult(exception: FirebaseAuthMultiFactorException): SignInResult.MfaChallenge {
        // The handler is called first; it supplies the resolver info carried by the challenge.
        val mfaEx = mfaExceptionHandler.onMfaRequired(exception)

        // TOTP hints become TOTP with their enrollment time (Firebase gives seconds, the app keeps
        // milliseconds). Any other hint becomes UNKNOWN with timestamp 0.
        val factors = exception.resolver.hints
            .map { info ->
                MfaEnrolledFactor(
                    uid = info.uid,
                    displayName = info.displayName,
                    enrollmentTime = (info as? TotpMultiFactorInfo)?.enrollmentTimestamp?.times(1000) ?: 0L,
                    factorType = when (info) {
                        is TotpMultiFactorInfo -> app.signin.FactorType.TOTP
                        else -> app.signin.FactorType.UNKNOWN
                    }
                )
            }

        return SignInResult.MfaChallenge(
            resolver = mfaEx.resolverInfo,
            factors = factors
        )
    }

    /**
     * Only a collision with another sign-in method gets a specific code. Every other failure maps
     * to UNKNOWN.
     */
    private fun mapAuthErrorCode(e: Throwable): AuthErrorCode = when (e) {
        is FirebaseAuthUserCollisionException -> AuthErrorCode.ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL
        else -> AuthErrorCode.UNKNOWN
    }
}
