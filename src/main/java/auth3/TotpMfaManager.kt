/*
 * Runs TOTP second-factor enrollment, MFA sign-in completion, factor listing and factor removal
 * for the current Firebase user, and turns Firebase exceptions into app result types. Enrollment
 * takes two steps: startTotpEnrollment generates a secret and keeps it in a companion map, and
 * completeTotpEnrollment looks it up by the session's sessionInfo to build the enrollment
 * assertion. Sign-in also takes two steps: onMfaRequired stores the exception's resolver under a
 * string id that the caller gets back, and verifyTotpSignIn fetches the resolver by that id to
 * finish sign-in with a code. Both maps are shared by all instances, and entries leave them only
 * on success. Most suspend methods rethrow CancellationException so that cancellation is not
 * reported as a failure.
 */
package auth3

import com.belvania.fieldtrials.utils.LogUtils
import app.signin.AuthError
import app.signin.AuthResult
import app.signin.EnrolledFactorsResult
import app.signin.EnrollmentSession
import app.signin.FactorType
import app.signin.MfaEnrolledFactor
import app.signin.TotpEnrollmentResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthMultiFactorException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.MultiFactorResolver
import com.google.firebase.auth.PhoneMultiFactorInfo
import com.google.firebase.auth.TotpMultiFactorGenerator
import com.google.firebase.auth.TotpMultiFactorInfo
import com.google.firebase.auth.TotpSecret
import kotlinx.coroutines.tasks.await
import kotlin.coroutines.cancellation.CancellationException

/**
 * TOTP-specific Multi-Factor Authentication manager.
 * Handles TOTP enrollment and sign-in verification using Firebase MFA.
 */
class TotpMfaManager(
    private val auth: FirebaseAuth
) : app.signin.mfa.TotpMfaManager, MfaHandler {

    /**
     * pendingResolvers is keyed by the id string made in onMfaRequired. An entry is removed only
     * after resolveSignIn succeeds, so a rejected code leaves the resolver in place for another
     * attempt.
     */
    companion object {
        private val TAG = TotpMfaManager::class.java.simpleName
        
        // Storage for MFA resolvers during sign-in flow
        private val pendingResolvers = mutableMapOf<String, MultiFactorResolver>()
        /**
         * Shared by every instance because it lives in the companion object. It is keyed by the
         * secret's shared key, and an entry is removed only after enrollment succeeds.
         */
        private val pendingEnrollments = mutableMapOf<String, TotpSecret>()
    }

    /**
     * Starts TOTP enrollment for the current user.
     * Returns QR code URI and secret for user to scan with authenticator app.
     */
    override suspend fun startTotpEnrollment(): TotpEnrollmentResult {
        // Expected problems come back as Failure values instead of exceptions, including the case
        // where no user is signed in.
        return try {
            val user = auth.currentUser
                ?: return TotpEnrollmentResult.Failure(
                    AuthError.EnrollmentFailed("User not authenticated")
                )

            // Start MFA enrollment
            val mfaSession = user.multiFactor.session.await()
            // The secret is generated against the enrollment session of the same user, so both
            // awaits must finish in this order.
            val totpSecret = TotpMultiFactorGenerator.generateSecret(mfaSession).await()

            // The account label falls back to the uid when the user has no email, which gives a
            // label of the form "ExampleApp:<uid>".
            val email = user.email ?: user.uid
            
            // Create QR code URI for authenticator apps
            val qrCodeUri = totpSecret.generateQrCodeUrl("ExampleApp:$email", "ExampleApp")
            // sessionInfo and secretKey hold the same shared key. completeTotpEnrollment uses
            // sessionInfo as the map key, so callers must pass the session back unchanged.
            val sessionInfo = totpSecret.sharedSecretKey
            val secretKey = totpSecret.sharedSecretKey

            val enrollmentSession = EnrollmentSession(
                secretKey = secretKey,
                qrCodeUri = qrCodeUri,
                sessionInfo = sessionInfo
            )

            // Store enrollment data for later completion
            pendingEnrollments[sessionInfo] = totpSecret

            LogUtils.i(TAG, "TOTP enrollment started successfully")
            TotpEnrollmentResult.Success(enrollmentSession)
        } catch (e: FirebaseAuthRecentLoginRequiredException) {
            LogUtils.e(TAG, "Recent login required to start TOTP enrollment", e)
            // The first matching catch runs, so this branch must stay above the generic Exception
            // branch, or that branch would report re-authentication as a plain enrollment failure.
            TotpEnrollmentResult.Failure(AuthError.RecentLoginRequired())
        } catch (e: CancellationException) {
            // Rethrowing keeps the coroutine cancelled; otherwise the Exception branch below would
            // turn the cancellation into a Failure.
            throw e
        } catch (e: Exception) {
            LogUtils.e(TAG, "Failed to start TOTP enrollment", e)
            TotpEnrollmentResult.Failure(
                AuthError.EnrollmentFailed("Failed to start enrollment: ${e.message}")
            )
        }
    }

    /**
     * Completes TOTP enrollment by verifying the user's TOTP code.
     */
    override suspend fun completeTotpEnrollment(
        enrollmentSession: EnrollmentSession,
        verificationCode: String,
        displayName: String?
    ): AuthResult {
        return try {
            val user = auth.currentUser
                ?: return AuthResult.Failure(
                    AuthError.EnrollmentFailed("User not authenticated")
                )

            // A missing entry means the enrollment was never started in this process or was
            // already completed and removed. The map lives only in memory, so a restarted process
            // also lands here.
            val totpSecret = pendingEnrollments[enrollmentSession.sessionInfo]
                ?: return AuthResult.Failure(
                    AuthError.EnrollmentFailed("Enrollment session expired")
                )

            // Create credential from TOTP secret and verification code
            val credential = TotpMultiFactorGenerator.getAssertionForEnrollment(totpSecret, verificationCode)

            // Enroll the factor
            user.multiFactor
                .enroll(credential, displayName ?: "Authenticator App")
                .await()

            // Clean up enrollment data
            pendingEnrollments.remove(enrollmentSession.sessionInfo)

            // Removal happens only after enroll has been awaited. A wrong code throws before that
            // point, so the stored secret stays and the user can retry with the same QR code.
            LogUtils.i(TAG, "TOTP enrollment completed successfully")
            AuthResult.Success
        } catch (e: FirebaseAuthRecentLoginRequiredException) {
            LogUtils.e(TAG, "Recent login required to complete TOTP enrollment", e)
            AuthResult.Failure(AuthError.RecentLoginRequired())
        } catch (e: FirebaseAuthInvalidCredentialsException) {
            // Firebase rejecting the code becomes InvalidVerificationCode, which lets the UI ask
            // for the code again instead of showing a general enrollment error.
            LogUtils.e(TAG, "Invalid TOTP verification code", e)
            AuthResult.Failure(AuthError.InvalidVerificationCode("Invalid verification code"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogUtils.e(TAG, "Failed to complete TOTP enrollment", e)
            AuthResult.Failure(
                AuthError.EnrollmentFailed("Failed to complete enrollment: ${e.message}")
            )
        }
    }

    /**
     * Verifies TOTP code during sign-in when MFA is required.
     */
    override suspend fun verifyTotpSignIn(
        mfaResolverId: String,
        verificationCode: String,
        factorUid: String?
    ): AuthResult {
        return try {
            // The id must be the resolverInfo string returned by onMfaRequired; any other string
            // fails here without contacting Firebase.
            val resolver = pendingResolvers[mfaResolverId]
                ?: return AuthResult.Failure(
                    AuthError.SignInFailed("MFA resolver not found")
                )

            // Find the selected TOTP factor, or the first TOTP factor when none is given
            val selectedFactor = (if (factorUid != null) {
                // Any hint with this uid matches, but the as? cast below turns a phone hint into
                // null. Passing the uid of a phone factor therefore returns "TOTP factor not
                // found".
                resolver.hints.find { it.uid == factorUid }
            } else {
                // Without a uid, the first TOTP hint in the resolver's order is used and phone
                // hints are skipped.
                resolver.hints.firstOrNull { it is TotpMultiFactorInfo }
            } as? TotpMultiFactorInfo) ?: return AuthResult.Failure(
                AuthError.SignInFailed("TOTP factor not found")
            )

            // Create assertion from verification code
            val assertion = TotpMultiFactorGenerator.getAssertionForSignIn(
                selectedFactor.uid,
                verificationCode
            )

            // Resolve the sign-in
            resolver.resolveSignIn(assertion).await()

            // Clean up resolver
            pendingResolvers.remove(mfaResolverId)

            // The resolver was removed just above, once sign-in resolved, so the same id cannot be
            // used again.
            LogUtils.i(TAG, "TOTP sign-in verified successfully")
            AuthResult.Success
        } catch (e: FirebaseAuthInvalidCredentialsException) {
            LogUtils.e(TAG, "Invalid TOTP verification code during sign-in", e)
            AuthResult.Failure(AuthError.InvalidVerificationCode("Invalid verification code"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogUtils.e(TAG, "Failed to verify TOTP sign-in", e)
            AuthResult.Failure(
                AuthError.SignInFailed("Failed to verify sign-in: ${e.message}")
            )
        }
    }

    /**
     * Handles MultiFactorException and stores resolver for later completion.
     */
    override fun onMfaRequired(exception: FirebaseAuthMultiFactorException): AuthError.MfaRequired {
        val resolver = exception.resolver
        // The id is the resolver's hashCode as a decimal string; for example, a hash of -4182
        // gives "-4182". It is only a lookup key into pendingResolvers.
        val resolverId = resolver.hashCode().toString()

        // Store resolver for verification later
        pendingResolvers[resolverId] = resolver

        LogUtils.i(TAG, "MFA required, ${resolver.hints.size} factors available")

        // resolverInfo carries the id that verifyTotpSignIn expects as mfaResolverId.
        return AuthError.MfaRequired(
            resolverInfo = resolverId,
            message = "Multi-factor authentication required"
        )
    }

    /**
     * Gets list of enrolled MFA factors for the current user.
     */
    override suspend fun getEnrolledFactors(): EnrolledFactorsResult {
        return try {
            val user = auth.currentUser
                ?: return EnrolledFactorsResult.Failure(
                    AuthError.Unknown("User not authenticated")
                )
            
            val enrolledFactors = user.multiFactor.enrolledFactors
            
            // For example, an enrollmentTimestamp of 1700 seconds becomes 1700000 milliseconds.
            // Factors that are neither TOTP nor phone are still listed, with type UNKNOWN.
            val factors = enrolledFactors.map { factor ->
                MfaEnrolledFactor(
                    uid = factor.uid,
                    displayName = factor.displayName,
                    // Firebase gives seconds; the app keeps milliseconds.
                    enrollmentTime = factor.enrollmentTimestamp * 1000,
                    factorType = when (factor) {
                        is TotpMultiFactorInfo -> FactorType.TOTP
                        is PhoneMultiFactorInfo -> FactorType.PHONE
                        else -> FactorType.UNKNOWN
                    }
                )
            }
            
            LogUtils.i(TAG, "Retrieved ${factors.size} enrolled factors")
            EnrolledFactorsResult.Success(factors)
            
        } catch (e: Exception) {
            // Every exception, including one thrown by the timestamp mapping, ends up as an
            // Unknown failure that carries the exception message.
            LogUtils.e(TAG, "Failed to get enrolled factors", e)
            EnrolledFactorsResult.Failure(
                AuthError.Unknown("Failed to get enrolled factors: ${e.message}")
            )
        }
    }

    /**
     * Removes an MFA factor from the user's account.
     */
    override suspend fun unenrollFactor(factorUid: String): AuthResult {
        return try {
            val user = auth.currentUser
                ?: return AuthResult.Failure(
                    AuthError.UnenrollmentFailed("User not authenticated")
                )
            
            val enrolledFactors = user.multiFactor.enrolledFactors
            // The factor is matched by uid within the user's own enrolled factors, so an unknown
            // uid fails before any unenroll request is made.
            val factorToRemove = enrolledFactors.find { it.uid == factorUid }
                ?: return AuthResult.Failure(
                    AuthError.UnenrollmentFailed("Factor not found")
                )
            
            // unenroll receives the factor info object found above rather than the raw uid string.
            user.multiFactor
                .unenroll(factorToRemove)
                .await()
            
            LogUtils.i(TAG, "Factor unenrolled successfully")
            AuthResult.Success
        } catch (e: FirebaseAuthRecentLoginRequiredException) {
            // Removing a factor can require a fresh login; the caller gets RecentLoginRequired and
            // can re-authenticate before trying again.
            LogUtils.e(TAG, "Recent login required to unenroll factor", e)
            AuthResult.Failure(AuthError.RecentLoginRequired())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogUtils.e(TAG, "Failed to unenroll factor", e)
            AuthResult.Failure(
                AuthError.UnenrollmentFailed("Failed to unenroll: ${e.message}")
            )
        }
    }
}
