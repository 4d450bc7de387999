/*
 * Loads and removes MFA factors and publishes each step as one ManagementState through a read-only
 * StateFlow. Construction logs the screen opening and starts the first load. Each public call
 * launches its own coroutine, sets an in-progress state, awaits TotpMfaManager and then sets the
 * outcome. A successful unenroll triggers a fresh load. Failures are turned into user-facing
 * messages, and every step is logged.
 */
package app.mfa

import analytics.tracking.AnalyticEvent
import analytics.tracking.Logger
import app.core.LabelFormatter
import app.core.MessageKey
import app.core.MessageResolver
import app.signin.AuthError
import app.signin.AuthResult
import app.signin.EnrolledFactorsResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import app.signin.mfa.TotpMfaManager

class MfaManagementViewModel(
    private val totpMfaManager: TotpMfaManager,
    private val stringProvider: MessageResolver,
    dispatcher: CoroutineDispatcher,
    private val logger: Logger
) {

    /**
     * Every launch below runs on the injected dispatcher under this single Job.
     */
    private val scope = CoroutineScope(Job() + dispatcher)
    private val state = MutableStateFlow<ManagementState>(ManagementState.Loading)
    val stateFlow: StateFlow<ManagementState> = state.asStateFlow()

    init {
        logger.log(AnalyticEvent.screenOpened("mfa_management"))
        loadFactors()
    }

    /**
     * This reloads only from UnenrollError; from Error or ReauthenticationRequired the call does
     * nothing.
     */
    fun retryAfterError() {
        if (state.value is ManagementState.UnenrollError) {
            loadFactors()
        }
    }

    /**
     * Overlapping calls are not cancelled, so whichever finishes last sets the state.
     */
    fun loadFactors() {
        scope.launch {
            state.value = ManagementState.Loading
            logger.log(AnalyticEvent.mfaFactorsLoading())
            when (val result = totpMfaManager.getEnrolledFactors()) {
                is EnrolledFactorsResult.Success -> {
                    state.value = ManagementState.Success(result.enrolledFactors)
                    logger.log(AnalyticEvent.mfaFactorsLoaded(result.enrolledFactors.size))
                }
                is EnrolledFactorsResult.Failure -> {
                    // The failure's details are dropped; a fixed localized message is shown and
                    // logged.
                    val message = LabelFormatter.format(stringProvider, MessageKey.MFA_LOAD_FACTORS_ERROR)
                    state.value = ManagementState.Error(message)
                    logger.log(AnalyticEvent.mfaFactorsLoadFailed(message))
                }
            }
        }
    }

    fun unenrollFactor(factorUid: String) {
        scope.launch {
            // Unenrolling replaces Success, so no factor list is held until the reload finishes.
            state.value = ManagementState.Unenrolling(factorUid)
            logger.log(AnalyticEvent.mfaFactorUnenrolling(factorUid))
            when (val result = totpMfaManager.unenrollFactor(factorUid)) {
                is AuthResult.Success -> {
                    logger.log(AnalyticEvent.mfaFactorUnenrolled())
                    // This starts a separate coroutine that sets Loading and then Success or Error
                    // with the updated list.
                    loadFactors()
                }
                is AuthResult.Failure -> {
                    // RecentLoginRequired gets the recent-login text and leads to
                    // ReauthenticationRequired; UnenrollmentFailed passes its own message; any
                    // other error gets the generic unenroll text.
                    val message = when (val error = result.error) {
                        is AuthError.RecentLoginRequired ->
                            LabelFormatter.format(stringProvider, MessageKey.MFA_RECENT_LOGIN_REQUIRED_ERROR)
                        is AuthError.UnenrollmentFailed -> error.message
                        else -> LabelFormatter.format(stringProvider, MessageKey.MFA_UNENROLL_ERROR)
                    }
                    state.value = if (result.error is AuthError.RecentLoginRequired) {
                        ManagementState.ReauthenticationRequired(message)
                    } else {
                        ManagementState.UnenrollError(message)
                    }
                    logger.log(AnalyticEvent.mfaFactorUnenrollFailed(message))
                }
            }
        }
    }
}
