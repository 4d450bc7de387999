/*
 * Drives the login screen: it holds one LoginState in a StateFlow and changes it through
 * copy-based updates as the user types, picks a provider, chooses a tenant or finishes
 * multi-factor verification. start runs first. It checks device integrity, may lock the screen to
 * one account for re-authentication, and otherwise tries an automatic sign-in from a stored user.
 * Password sign-in goes through validation, a tenant lookup for the email and a tenant choice,
 * then signs in through the UI bridge; other providers sign in at once. Every sign-in outcome
 * passes through handleSignInResult, and success ends in completeSignIn, which stores the user,
 * opens the session and hands off to navigation.
 */
package login

import analytics.tracking.AnalyticEvent
import analytics.tracking.Logger
import app.auth.AppCredentials
import app.core.MessageKey
import app.core.MessageResolver
import app.core.ScopeHolder
import app.core.isValidEmail
import app.download2.CloudSyncApi
import app.inappmessaging.storage.ListenerHolder
import app.models.UserModel
import app.signin.LoginArgs
import app.signin.LoginProvider
import app.signin.LoginState
import app.signin.SessionInfo
import app.signin.SignInResult
import app.signin.SignInAction.SignInRequest
import app.signin.AuthErrorCode
import com.elberix.evrivel.quicktrialscore.notification.NotificationTokenHandler
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.elberix.evrivel.quicktrialscore.networking.models.response.TenantPublicData
import com.elberix.evrivel.quicktrialscore.networking.models.request.GetTenantListByEmailRequest
import com.elberix.evrivel.quicktrialscore.Platform
import platform.getPlatform
import root.detection.DeviceIntegrityChecker

/**
 * The dispatcher decides where the launched sign-in, tenant lookup and password-reset work runs;
 * only the notification token upload runs in appScope instead.
 */
class LoginViewModel(
    private val api: CloudSyncApi,
    private val authBackend: AuthBackend,
    private val userStore: ListenerHolder,
    private val sessionHandler: SessionHandler,
    private val notificationTokenHandler: NotificationTokenHandler,
    private val appScope: ScopeHolder,
    private val versionProvider: AppCredentials,
    private val stringProvider: MessageResolver,
    private val logger: Logger,
    private val deviceIntegrityChecker: DeviceIntegrityChecker,
    private val loginSessionInfo: LoginSessionInfo,
    private val authUIBridge: AuthUiBridge,
    private val navigator: AuthFlowCallbacks,
    val args: LoginArgs,
    dispatcher: CoroutineDispatcher
) {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so a later sign-in
     * attempt can still launch after an earlier one threw.
     */
    private val scope =
        CoroutineScope(SupervisorJob() + dispatcher)

    /**
     * Starting state: every provider button is enabled except Apple, which is on only when the
     * platform is iOS, and PASSWORD is the provider until the user picks another.
     */
    private val mutableState = MutableStateFlow(
        LoginState(
            isLoading = false,
            email = null,
            errorMessage = null,
            isReauthenticateAttempt = false,
            reauthenticateTenantSlug = null,
            loginProvider = LoginProvider.PASSWORD,
            tenantOptions = emptyList(),
            selectedTenant = null,
            isSignInWithGoogleEnabled = true,
            isSignInWithAppleEnabled = getPlatform() == Platform.IOS,
            isSignInWithMicrosoftEnabled = true,
            isSignInWithPasswordEnabled = true,
        ),
    )
    /**
     * Read-only view for the UI; all writes go through mutableState.update, so each change is
     * applied against the latest value.
     */
    val state: StateFlow<LoginState> = mutableState
    fun start() {
        logger.log(AnalyticEvent.screenOpened("login"))
        // Perform device integrity check first, regardless of autoSignIn
        val integrityResult = deviceIntegrityChecker.check()
        // A compromised device stops start here: the dialog flag is set, and neither the
        // re-authentication setup nor autoSignIn runs.
        if (integrityResult.isCompromised()) {
            mutableState.update { it.copy(showDeviceCompromisedDialog = true) }
            return
        }
        // A non-blank forced email locks the screen to that account, with the stored token, or an
        // empty string, passed as the tenant slug. The re-authentication flag this sets makes
        // autoSignIn below return at once.
        args.forcedEmail?.takeIf { it.isNotBlank() }?.let { email ->
            setLoginTarget(loginSessionInfo.storedProvider, email, loginSessionInfo.storedToken ?: "")
        }
        args.launchNotificationTag?.let { source ->
            logger.log(AnalyticEvent.notificationClicked(source))
        }
        autoSignIn()
    }

    /**
     * Routes each outcome from the sign-in bridge into state. Cancelled changes nothing, while
     * errors and failed checks clear isLoading and show a sign-in message.
     */
    fun handleSignInResult(result: SignInResult) {
        when (result) {
            is SignInResult.Success -> {
                val firebaseEmail = result.session.email
                if (firebaseEmail == null) {
                    logger.log(AnalyticEvent.loginFailedNoFirebaseUser())
                    mutableState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = stringProvider.getString(MessageKey.SIGN_IN_ERROR)
                        )
                    }
                    return
                }
                // On re-authentication the session must belong to the account the screen was
                // locked to. If one email was expected and another came back, the mismatch is
                // logged and the message names the expected email, and no user is stored or logged
                // in.
                if (mutableState.value.isReauthenticateAttempt) {
                    val expectedEmail = mutableState.value.email
                    if (expectedEmail == null) {
                        logger.log(AnalyticEvent.reauthenticationFailed())
                        mutableState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = stringProvider.getString(MessageKey.SIGN_IN_ERROR)
                            )
                        }
                        return
                    }
                    if (firebaseEmail != expectedEmail) {
                        logger.log(
                            AnalyticEvent.reauthenticationEmailMismatch(
                                expectedEmail,
                                firebaseEmail
                            )
                        )
                        mutableState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = stringProvider.getString(
                                    MessageKey.SIGN_IN_EMAIL_MISMATCH,
                                    listOf(expectedEmail)
                                )
                            )
                        }
                        return
                    }
                }
                completeSignIn(result.session.user)
            }

            is SignInResult.Error -> mutableState.update {
                // The wrong-provider dialog is raised only for the
                // account-exists-with-different-credential code; any other error code sets it to
                // false.
                it.copy(
                    isLoading = false,
                    errorMessage = stringProvider.getString(MessageKey.SIGN_IN_ERROR),
                    showWrongProviderDialog = result.code == AuthErrorCode.ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL
                )
            }

            SignInResult.Cancelled -> Unit

            is SignInResult.MfaChallenge -> {
                logger.log(AnalyticEvent.mfaRequired())
                // Hands the resolver and the available factors to the verification step;
                // loadTenants and onCreateAccount later clear these three fields.
                mutableState.update {
                    it.copy(
                        isLoading = false,
                        mfaResolverInfo = result.resolver,
                        mfaAvailableFactors = result.factors,
                        showMfaVerification = true
                    )
                }
            }
        }
    }

    /**
     * Checks run in order: empty email, malformed email, empty password. The first failure sets
     * its message and returns before any loading state or network call.
     */
    private fun validateAndSignIn() {
        val email = mutableState.value.email
        if (email.isNullOrBlank()) {
            mutableState.update {
                it.copy(errorMessage = stringProvider.getString(MessageKey.EMPTY_EMAIL_ERROR))
            }
            return
        }
        if (!email.isValidEmail()) {
            mutableState.update {
                it.copy(errorMessage = stringProvider.getString(MessageKey.INVALID_EMAIL_ERROR))
            }
            return
        }
        val password = mutableState.value.password
        if (password.isNullOrBlank()) {
            mutableState.update {
                it.copy(errorMessage = stringProvider.getString(MessageKey.EMPTY_PASSWORD_ERROR))
            }
            return
        }
        mutableState.update { it.copy(isLoading = true) }
        // The tenant lookup runs in the scope, and runCatching turns anything the request throws
        // into the onFailure branch.
        scope.launch {
            runCatching {
                api.listTenantsByEmail(GetTenantListByEmailRequest(email))
            }.fold(
                onSuccess = { options ->
                    mutableState.update {
                        it.copy(
                            isLoading = false,
                            tenantOptions = options
                        )
                    }
                    if (mutableState.value.isReauthenticateAttempt) {
                        // Re-authentication skips the picker: the tenant whose slug equals the
                        // stored slug is chosen directly, and no match ends the attempt with the
                        // generic error.
                        val selectedTenant =
                            options.firstOrNull { it.slug == mutableState.value.reauthenticateTenantSlug }
                        if (selectedTenant == null) {
                            logger.log(AnalyticEvent.tenantSelectionFailed())
                            mutableState.update {
                                it.copy(
                                    isLoading = false,
                                    errorMessage = stringProvider.getString(MessageKey.SIGN_IN_ERROR),
                                )
                            }
                            return@launch
                        }
                        selectTenant(selectedTenant)
                    } else {
                        // Normal sign-in opens the picker with whatever options came back, even an
                        // empty list.
                        mutableState.update { it.copy(showTenantPicker = true) }
                    }
                },
                onFailure = { failure ->
                    logger.log(AnalyticEvent.fetchTenantsFailed(failure as? Exception))
                    mutableState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = stringProvider.getString(MessageKey.SIGN_IN_ERROR)
                        )
                    }
                }
            )
        }
    }

    /**
     * Non-password providers skip both email validation and the tenant lookup, and isLoading is
     * not set on this path.
     */
    private fun signInWithProvider(provider: LoginProvider) {
        // The request captures the email at the time of the click
        val request = SignInRequest(provider, mutableState.value.email)
        scope.launch {
            val result = authUIBridge.signIn(request)
            handleSignInResult(result)
        }
    }

    private fun storeUser(user: UserModel) {
        userStore.setSource(user)
    }

    /**
     * Does nothing on a re-authentication screen. With a user cached in userStore or flagged in
     * loginSessionInfo, it stores the backend's current session user if there is one, sends the
     * notification token and navigates to migration. Navigation happens even when getCurrentUser
     * returns null, and with neither kind of user it only turns isLoading on and off.
     */
    private fun autoSignIn() {
        if (mutableState.value.isReauthenticateAttempt) return
        mutableState.update { it.copy(isLoading = true) }
        val hasCachedUser = userStore.get() != null
        if (hasCachedUser || loginSessionInfo.hasStoredUser) {
            val currentFirebaseUserResult = authBackend.getCurrentUser()
            currentFirebaseUserResult?.let { session ->
                storeUser(session.user)
            }
            // Token registration failures are ignored
            appScope.scope.launch {
                // Launched in appScope rather than in scope, so the upload is not tied to this
                // object's coroutines.
                runCatching { notificationTokenHandler.sendTokenToServer() }
            }
            navigator.showMigration()
        }
        mutableState.update { it.copy(isLoading = false) }
    }

    /**
     * Shared end of every successful path. Navigation gets the re-authentication slug when the
     * screen is locked to an account, otherwise the picked tenant's slug, and it can be null if
     * neither is set. Any exception from storing, session login or navigation is logged against
     * the user id and shown as the generic error.
     */
    private fun completeSignIn(user: UserModel) {
        try {
            storeUser(user)
            sessionHandler.logIn(user, mutableState.value.loginProvider)
            val slug = if (mutableState.value.isReauthenticateAttempt) {
                mutableState.value.reauthenticateTenantSlug
            } else {
                mutableState.value.selectedTenant?.slug
            }
            navigator.showTenantSelection(slug)
        } catch (e: Exception) {
            logger.log(
                AnalyticEvent.loginFailedForUser(user.id, e)
            )
            mutableState.update {
                it.copy(
                    isLoading = false,
                    errorMessage = stringProvider.getString(MessageKey.SIGN_IN_ERROR)
                )
            }
        }
    }

    /**
     * Called from the picker or from the re-authentication lookup. The backend tenant id is set
     * before any sign-in request, and the picker closes even when the email check below fails.
     * Sign-in always uses the password provider, with email and password read from state when the
     * coroutine runs.
     */
    fun selectTenant(tenant: TenantPublicData) {
        logger.log(AnalyticEvent.tenantSelected(tenant.slug))
        mutableState.update { it.copy(selectedTenant = tenant, showTenantPicker = false) }
        authBackend.setTenantId(tenant.firebaseId)
        if (mutableState.value.email == null) {
            logger.log(AnalyticEvent.tenantSelectionFailedEmailNull())
            mutableState.update {
                it.copy(errorMessage = stringProvider.getString(MessageKey.SIGN_IN_ERROR))
            }
            return
        }
        scope.launch {
            val result = authUIBridge.signIn(
                SignInRequest(
                    LoginProvider.PASSWORD,
                    mutableState.value.email,
                    mutableState.value.password
                )
            )
            handleSignInResult(result)
        }
    }

    /**
     * Locks the screen to one account. A null provider keeps the current loginProvider and enables
     * all four buttons, while a given provider enables only its own, so GOOGLE leaves Apple,
     * Microsoft and password disabled.
     */
    fun setLoginTarget(provider: LoginProvider?, email: String, tenantSlug: String) {
        logger.log(AnalyticEvent.reauthenticationAttempt(provider?.name))
        mutableState.update {
            it.copy(
                email = email,
                isReauthenticateAttempt = true,
                reauthenticateTenantSlug = tenantSlug,
                loginProvider = provider ?: it.loginProvider,
                isSignInWithGoogleEnabled = provider == LoginProvider.GOOGLE || provider == null,
                isSignInWithAppleEnabled = provider == LoginProvider.APPLE || provider == null,
                isSignInWithMicrosoftEnabled = provider == LoginProvider.MICROSOFT || provider == null,
                isSignInWithPasswordEnabled = provider == LoginProvider.PASSWORD || provider == null
            )
        }
    }

    /**
     * Clears only the forgot-password flags and their error; the main errorMessage is left as it
     * is.
     */
    fun resetErrors() {
        mutableState.update {
            it.copy(showForgotPassword = false, isForgotPasswordSent = false, forgotPasswordError = null)
        }
    }

    /**
     * Only hides the tenant picker; email, tenant options and the selection stay.
     */
    fun resetState() {
        mutableState.update { it.copy(showTenantPicker = false) }
    }

    val okText: String
        get() = stringProvider.getString(MessageKey.OK)

    /**
     * A null email fills the message argument with an empty string.
     */
    val emptyTenantListError: String
        get() = stringProvider.getString(MessageKey.EMPTY_TENANT_LIST_ERROR, listOf(mutableState.value.email ?: ""))

    val selectTenantTitle: String
        get() = stringProvider.getString(MessageKey.SELECT_TENANT_TITLE)

    val versionText: String
        get() = stringProvider.getString(MessageKey.VERSION, listOf(versionProvider.getSecondaryValue()))

    /**
     * Any edit clears the main error, so an old validation message disappears as the user types.
     */
    fun onEmailChanged(email: String?) {
        mutableState.update { it.copy(email = email, errorMessage = null) }
    }

    /**
     * Opens the forgot-password form with no sent flag and no error from an earlier attempt.
     */
    fun onForgotPassword() {
        logger.log(AnalyticEvent.forgotPasswordClicked())
        mutableState.update {
            it.copy(
                showForgotPassword = true,
                isForgotPasswordSent = false,
                forgotPasswordError = null
            )
        }
    }

    /**
     * Runs the same email checks as the password path, but reports errors through
     * forgotPasswordError. isLoading is shared with sign-in, so the main loading flag is on while
     * the reset request runs.
     */
    fun onForgotPassword(email: String) {
        if (email.isBlank()) {
            mutableState.update {
                it.copy(forgotPasswordError = stringProvider.getString(MessageKey.EMPTY_EMAIL_ERROR))
            }
            return
        }
        if (!email.isValidEmail()) {
            mutableState.update {
                it.copy(forgotPasswordError = stringProvider.getString(MessageKey.INVALID_EMAIL_ERROR))
            }
            return
        }
        logger.log(AnalyticEvent.forgotPasswordSubmitted())
        mutableState.update { it.copy(isLoading = true, forgotPasswordError = null) }
        scope.launch {
            runCatching {
                authBackend.sendPasswordResetEmail(email)
            }.onSuccess {
                logger.log(AnalyticEvent.forgotPasswordEmailSent())
                mutableState.update {
                    it.copy(
                        isLoading = false,
                        isForgotPasswordSent = true
                    )
                }
            }.onFailure { e ->
                val defaultErrorMsg =
                    stringProvider.getString(MessageKey.LOGIN_FORGOT_PASSWORD_ERROR)
                // The exception message only reaches the log, and the default text stands in when
                // it has none. The user always sees the default text.
                logger.log(
                    AnalyticEvent.forgotPasswordFailed(e.message ?: defaultErrorMsg)
                )
                val errorMessage = defaultErrorMsg
                mutableState.update { it.copy(isLoading = false, forgotPasswordError = errorMessage) }
            }
        }
    }

    /** Set by the enable-debug deep link (evrivel://enable-debug); logo taps count only then. */
    var debugModeEnabled = false
    /**
     * Counts only taps made while debugModeEnabled is true, and keeps counting for the life of
     * this object.
     */
    private var logoTapCounter = 0

    fun onLogoTap() {
        if (!debugModeEnabled) return
        // The third tap in debug mode shows the change-server button; later taps keep it shown.
        if (++logoTapCounter >= 3) {
            mutableState.update { it.copy(isChangeServerVisible = true) }
        }
    }

    /**
     * Handles the compromised-device dialog: it logs the dismissal and exits the app rather than
     * running the check again.
     */
    fun onRetryAction() {
        logger.log(AnalyticEvent.deviceCompromisedDialogDismissed())
        navigator.exitApp()
    }

    /**
     * Entry point for every provider button. The chosen provider is stored first, so
     * completeSignIn later passes it to sessionHandler.logIn.
     */
    fun onProviderSelected(provider: LoginProvider) {
        logger.log(AnalyticEvent.signInAttempt(provider.name))
        mutableState.update { it.copy(loginProvider = provider, errorMessage = null) }
        when (provider) {
            LoginProvider.PASSWORD -> validateAndSignIn()
            else -> signInWithProvider(provider)
        }
    }

    /**
     * Stored as typed; only validateAndSignIn checks it.
     */
    fun onPasswordChanged(password: String?) {
        mutableState.update { it.copy(password = password) }
    }

    /**
     * Runs once multi-factor verification has succeeded, as its logged event shows, and treats the
     * backend's current user as signed in through completeSignIn. The resolver, factors and
     * verification flag are cleared whether or not that user exists, and a missing user also
     * clears isLoading and shows the generic error.
     */
    fun loadTenants() {
        logger.log(AnalyticEvent.mfaVerificationSuccess())
        val currentSessionResult = authBackend.getCurrentUser()
        if (currentSessionResult == null) {
            logger.log(AnalyticEvent.loginFailedNoFirebaseUser())
            mutableState.update {
                it.copy(
                    isLoading = false,
                    errorMessage = stringProvider.getString(MessageKey.SIGN_IN_ERROR), mfaResolverInfo = null, mfaAvailableFactors = emptyList(), showMfaVerification = false
                )
            }
            return
        }
        mutableState.update {
            it.copy(mfaResolverInfo = null, mfaAvailableFactors = emptyList(), showMfaVerification = false)
        }
        completeSignIn(currentSessionResult.user)
    }

    /**
     * Logs a failed verification and closes the MFA step, leaving the rest of the state as it was.
     */
    fun onCreateAccount() {
        logger.log(AnalyticEvent.mfaVerificationFailed())
        mutableState.update { it.copy(mfaResolverInfo = null, mfaAvailableFactors = emptyList(), showMfaVerification = false) }
    }

}

/**
 * The account as the app stores it. The Firebase uid is the user id, and an account without an
 * email is stored with an empty one.
 */
private val SessionInfo.user: UserModel
    get() = UserModel(uid, displayName, email.orEmpty())
