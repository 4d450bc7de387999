package app.signin

import com.elberix.evrivel.quicktrialscore.networking.models.response.TenantPublicData

/**
 * Login screen's render state.
 */
data class LoginState(
    val isLoading: Boolean,
    val email: String?,
    /** Form-level error message. Null when clear. */
    val errorMessage: String?,
    val isReauthenticateAttempt: Boolean,
    /** Tenant slug used for a re-authentication attempt. */
    val reauthenticateTenantSlug: String?,
    val loginProvider: LoginProvider,
    val tenantOptions: List<TenantPublicData>,
    val selectedTenant: TenantPublicData?,
    val isSignInWithGoogleEnabled: Boolean,
    val isSignInWithAppleEnabled: Boolean,
    val isSignInWithMicrosoftEnabled: Boolean,
    val isSignInWithPasswordEnabled: Boolean,
    /** Password field input. */
    val password: String? = null,
    /** Opaque resolver info, present when MFA was challenged. */
    val mfaResolverInfo: String? = null,
    /** Factors available for the in-flight MFA challenge. */
    val mfaAvailableFactors: List<MfaEnrolledFactor> = emptyList(),
    /** When true, render the workspace picker dialog. */
    val showTenantPicker: Boolean = false,
    /** When true, render the MFA verification dialog. */
    val showMfaVerification: Boolean = false,
    /** When true, render the wrong-provider dialog. */
    val showWrongProviderDialog: Boolean = false,
    /** When true, render the forgot-password sheet. */
    val showForgotPassword: Boolean = false,
    /** True after the reset request completes. */
    val isForgotPasswordSent: Boolean = false,
    /** Error from the reset request. */
    val forgotPasswordError: String? = null,
    /** When true, render the device-compromised dialog. */
    val showDeviceCompromisedDialog: Boolean = false,
    /** When true, render the change-server button (debug mode, after three taps on the logo). */
    val isChangeServerVisible: Boolean = false
)
