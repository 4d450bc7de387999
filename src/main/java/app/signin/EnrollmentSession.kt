package app.signin

/**
 * A TOTP enrollment in progress: the secret and its otpauth:// URI for the authenticator app.
 * sessionInfo is the key under which the MFA manager keeps the pending secret, so it must be passed
 * back unchanged.
 */
data class EnrollmentSession(
    val secretKey: String,
    val qrCodeUri: String,
    val sessionInfo: String
)
