/*
 * Drives a TOTP second-factor enrollment screen as a state machine held in one StateFlow, starting
 * at Loading. startEnrollment first checks the signed-in user. An unverified email diverts to
 * EmailVerificationRequired, where sendEmailVerification and checkEmailVerified act, and a
 * verified email re-enters startEnrollment. Otherwise enrollment starts, and a successful start
 * yields ShowQrCode, the only state from which verifyCode does anything. Failures become
 * user-facing messages through the message resolver, with RecentLoginRequired always becoming
 * ReauthenticationRequired, and each step logs an analytics event.
 */
package app.mfa

import analytics.tracking.AnalyticEvent
import analytics.tracking.Logger
import app.core.LabelFormatter
import app.core.MessageKey
import app.core.MessageResolver
import app.signin.AuthError
import app.signin.AuthResult
import app.signin.EnrollmentSession
import app.signin.TotpEnrollmentResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import login.AuthBackend
import app.signin.mfa.TotpMfaManager

class MfaEnrollmentViewModel(
    private val totpMfaManager: TotpMfaManager,
    private val authBackend: AuthBackend,
    private val stringProvider: MessageResolver,
    dispatcher: CoroutineDispatcher,
    private val logger: Logger,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later calls can still
     * launch on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    /**
     * Starting at Loading is what lets startEnrollment log the screen-opened event only on its
     * first run.
     */
    private val state = MutableStateFlow<MfaEnrollmentState>(MfaEnrollmentState.Loading)
    val uiState: StateFlow<MfaEnrollmentState> = state.asStateFlow()

    /**
     * EnrollmentFailed passes the backend's own message through unresolved.
     * InvalidVerificationCode and RecentLoginRequired get their own resolved strings, and any
     * other error gets the generic completion-error string.
     */
    private fun verifyErrorMessage(error: AuthError): String = when (error) {
        is AuthError.RecentLoginRequired -> LabelFormatter.format(
            stringProvider,
            MessageKey.MFA_RECENT_LOGIN_REQUIRED_ERROR,
        )
        is AuthError.InvalidVerificationCode -> LabelFormatter.format(
            stringProvider,
            MessageKey.MFA_INVALID_CODE_ERROR,
        )
        is AuthError.EnrollmentFailed -> error.message
        else -> LabelFormatter.format(
            stringProvider,
            MessageKey.MFA_ENROLLMENT_COMPLETE_ERROR,
        )
    }

    /**
     * A failed code keeps the enrollment session inside VerificationError. RecentLoginRequired
     * instead yields ReauthenticationRequired, which holds only the message.
     */
    private fun verifyErrorState(
        error: AuthError,
        message: String,
        session: EnrollmentSession,
    ): MfaEnrollmentState = when (error) {
        is AuthError.RecentLoginRequired -> MfaEnrollmentState.ReauthenticationRequired(message)
        else -> MfaEnrollmentState.VerificationError(message, session)
    }

    /**
     * Same mapping as verifyErrorMessage without the invalid-code case, falling back to the
     * start-error string.
     */
    private fun startErrorMessage(error: AuthError): String = when (error) {
        is AuthError.RecentLoginRequired -> LabelFormatter.format(
            stringProvider,
            MessageKey.MFA_RECENT_LOGIN_REQUIRED_ERROR,
        )
        is AuthError.EnrollmentFailed -> error.message
        else -> LabelFormatter.format(
            stringProvider,
            MessageKey.MFA_ENROLLMENT_START_ERROR,
        )
    }

    /**
     * Start failures have no session yet, so the fallback is the plain Error state.
     */
    private fun startErrorState(error: AuthError, message: String): MfaEnrollmentState = when (error) {
        is AuthError.RecentLoginRequired -> MfaEnrollmentState.ReauthenticationRequired(message)
        else -> MfaEnrollmentState.Error(message)
    }

    fun verifyCode(verificationCode: String, challenge: String?) {
        scope.launch {
            val current = state.value
            // Calls made outside ShowQrCode are dropped silently, including a second submit while
            // Verifying. current is captured first because its totpInfo is still needed after the
            // state moves on.
            if (current !is MfaEnrollmentState.ShowQrCode) return@launch
            state.value = MfaEnrollmentState.Verifying
            logger.log(AnalyticEvent.totpVerificationCodeSubmitted())

            when (val result = totpMfaManager.completeTotpEnrollment(current.totpInfo, verificationCode, challenge)) {
                is AuthResult.Success -> {
                    state.value = MfaEnrollmentState.Verified
                    logger.log(AnalyticEvent.totpEnrollmentCompleted())
                }
                is AuthResult.Failure -> {
                    val error = result.error
                    val message = verifyErrorMessage(error)
                    // The message is computed once, so the state and the analytics event carry the
                    // same text.
                    state.value = verifyErrorState(error, message, current.totpInfo)
                    logger.log(AnalyticEvent.totpEnrollmentVerificationFailed(message))
                }
            }
        }
    }

    fun checkEmailVerified() {
        scope.launch {
            val current = state.value
            if (current !is MfaEnrollmentState.EmailVerificationRequired) return@launch
            state.value = current.copy(isChecking = true)
            val session = authBackend.reloadCurrentUser()
            // A null session counts as not verified. On success startEnrollment launches a new
            // coroutine; the state is no longer Loading, so no second screen-opened event is
            // logged.
            if (session?.isEmailVerified == true) {
                startEnrollment()
            } else {
                state.value = current.copy(isChecking = false)
            }
        }
    }

    /**
     * Runs on the caller's thread, not in scope. runCatching turns any exception from the send
     * into the failure branch.
     */
    fun sendEmailVerification() {
        runCatching { authBackend.sendVerificationEmail() }
            .onSuccess {
                val current = state.value
                // The state changes only if the screen is still asking for email verification. A
                // successful send also clears any earlier sendError.
                if (current is MfaEnrollmentState.EmailVerificationRequired) {
                    state.value = current.copy(verificationSent = true, sendError = null)
                }
            }
            .onFailure { error ->
                val current = state.value
                if (current is MfaEnrollmentState.EmailVerificationRequired) {
                    state.value = current.copy(
                        sendError = LabelFormatter.format(
                            stringProvider,
                            MessageKey.MFA_EMAIL_VERIFICATION_SEND_ERROR,
                        ),
                    )
                }
                // Logged whatever the current state is.
                logger.log(AnalyticEvent.emailVerificationSendFailed(error.message))
            }
    }

    fun startEnrollment() {
        scope.launch {
            // The screen-opened event is logged only when this runs from the initial Loading
            // state.
            if (state.value is MfaEnrollmentState.Loading) {
                logger.log(AnalyticEvent.screenOpened("totp_enrollment"))
            }
            val session = authBackend.getCurrentUser()
            // Only a non-null user with an unverified email blocks; with no current user,
            // enrollment goes ahead.
            if (session != null && !session.isEmailVerified) {
                state.value = MfaEnrollmentState.EmailVerificationRequired(
                    message = LabelFormatter.format(
                        stringProvider,
                        MessageKey.MFA_EMAIL_VERIFICATION_REQUIRED_MESSAGE,
                    ),
                )
                return@launch
            }
            state.value = MfaEnrollmentState.Idle
            logger.log(AnalyticEvent.totpEnrollmentStarted())

            when (val result = totpMfaManager.startTotpEnrollment()) {
                is TotpEnrollmentResult.Success -> {
                    // result.session becomes the totpInfo that verifyCode later hands to
                    // completeTotpEnrollment.
                    state.value = MfaEnrollmentState.ShowQrCode(result.session)
                    logger.log(AnalyticEvent.totpQrCodeDisplayed())
                }
                is TotpEnrollmentResult.Failure -> {
                    val error = result.error
                    val message = startErrorMessage(error)
                    // RecentLoginRequired becomes ReauthenticationRequired, and every other error becomes
                    // Error.
                    state.value = startErrorState(error, message)
                    logger.log(AnalyticEvent.totpEnrollmentStartFailed(message))
                }
            }
        }
    }
}
