/*
 * Outcome of listing enrolled second factors: the factors, or an error.
 */
package app.signin

sealed class EnrolledFactorsResult {
    data class Success(val enrolledFactors: List<MfaEnrolledFactor>) : EnrolledFactorsResult()

    data class Failure(val error: AuthError) : EnrolledFactorsResult()
}
