package app.signin

/**
 * An enrolled MFA factor.
 */
data class MfaEnrolledFactor(
    val uid: String,
    val displayName: String?,
    val enrollmentTime: Long,
    val factorType: FactorType
)
