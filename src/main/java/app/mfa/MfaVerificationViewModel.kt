/*
 * Handles the code-entry step of a TOTP sign-in after the backend has asked for a second factor.
 * onResolverReady must run first: it stores the resolver string and the enrolled factors and moves
 * to AwaitingCode. verifyCode sends the code and that stored resolver to the TOTP manager and maps
 * the result to Verified or to VerificationError, which keeps the factor list. cancelVerification
 * sets Cancelled whatever the current state.
 */
package app.mfa

import analytics.tracking.AnalyticEvent
import analytics.tracking.Logger
import app.core.LabelFormatter
import app.core.MessageKey
import app.core.MessageResolver
import app.signin.AuthError
import app.signin.AuthResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import app.signin.MfaEnrolledFactor
import app.signin.mfa.TotpMfaManager

class MfaVerificationViewModel(
    private val totpMfaManager: TotpMfaManager,
    private val stringProvider: MessageResolver,
    dispatcher: CoroutineDispatcher,
    private val logger: Logger,
) {
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    private val state = MutableStateFlow<VerificationState>(VerificationState.Idle)
    val uiState: StateFlow<VerificationState> = state.asStateFlow()

    /**
     * Stays null until onResolverReady; verifyCode treats null as an expired session.
     */
    private var resolverInfo: String? = null
    private var availableFactors: List<MfaEnrolledFactor>? = null

    fun cancelVerification() {
        state.value = VerificationState.Cancelled
        logger.log(AnalyticEvent.totpVerificationCancelled())
    }

    fun onResolverReady(resolverInfo: String, factors: List<MfaEnrolledFactor>) {
        this.resolverInfo = resolverInfo
        this.availableFactors = factors
        state.value = VerificationState.AwaitingCode(factors)
        logger.log(AnalyticEvent.totpVerificationInitialized(factors.size))
    }

    fun verifyCode(verificationCode: String, extra: String?) {
        // Without a resolver no coroutine is launched: Error is set synchronously and carries no
        // factor list. The resolver is copied to a local, so a later onResolverReady does not
        // change a request already in progress.
        val session = this.resolverInfo
            ?: run {
                val message = LabelFormatter.format(
                    stringProvider,
                    MessageKey.MFA_SESSION_EXPIRED_ERROR,
                )
                state.value = VerificationState.Error(message)
                return
            }

        scope.launch {
            state.value = VerificationState.Verifying
            logger.log(AnalyticEvent.totpSigninCodeSubmitted())

            when (val result = totpMfaManager.verifyTotpSignIn(session, verificationCode, extra)) {
                is AuthResult.Success -> {
                    state.value = VerificationState.Verified
                    logger.log(AnalyticEvent.totpSigninVerified())
                }
                is AuthResult.Failure -> {
                    val error = result.error
                    // SignInFailed shows the backend's message as is. Errors other than a wrong
                    // code get the generic verification-failed string.
                    val message = when (error) {
                        is AuthError.InvalidVerificationCode -> LabelFormatter.format(
                            stringProvider,
                            MessageKey.MFA_INVALID_CODE_ERROR,
                        )
                        is AuthError.SignInFailed -> error.message
                        else -> LabelFormatter.format(
                            stringProvider,
                            MessageKey.MFA_VERIFICATION_FAILED,
                        )
                    }
                    state.value = VerificationState.VerificationError(
                        message,
                        availableFactors.orEmpty(),
                    )
                    logger.log(AnalyticEvent.totpSigninVerificationFailed(message))
                }
            }
        }
    }
}
