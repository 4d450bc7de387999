// Stand-in for the Firebase Auth project and the sign-in providers behind it (Google, Microsoft),
// not a real service. It keeps the users in memory; whoever starts the app or a test seeds them
// (StubBackend: from the user list of the app's server stand-in). The Firebase Auth and Google sign-in
// stand-ins in stubs/ work against it.
package standin.auth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

object StandInAuthServer {

    const val PASSWORD = "password"
    const val GOOGLE = "google.com"
    const val MICROSOFT = "microsoft.com"
    const val APPLE = "apple.com"

    /** A second factor of an account. */
    class Factor internal constructor(
        val uid: String,
        val displayName: String?,
        val enrollmentTimestamp: Long,
        internal val secret: ByteArray,
    )

    /** One account of one tenant (tenantId null: the project itself). */
    class Account internal constructor(
        val tenantId: String?,
        val uid: String,
        val email: String,
        internal var password: String?,
        val displayName: String?,
        val providers: MutableSet<String>,
        var emailVerified: Boolean,
    ) {
        internal val factors = mutableListOf<Factor>()
        /** When the account last signed in; sensitive changes need a recent sign-in. */
        internal var lastSignInMillis = 0L
    }

    /** What a verified ID token says. */
    data class Claims(val uid: String, val email: String, val tenantId: String?, val expiresAtMillis: Long)

    /** A request for a mail; delivered is false when the address has no account there. */
    data class Mail(val tenantId: String?, val email: String, val atMillis: Long, val delivered: Boolean = true)

    private val accounts = mutableListOf<Account>()
    private val chosenProviderAccounts = mutableMapOf<String, String>()
    private val passwordResets = mutableListOf<Mail>()
    private val verificationMails = mutableListOf<Mail>()
    private val random = SecureRandom()
    private var signingKey = ByteArray(32).also { random.nextBytes(it) }

    /** Milliseconds; a test may move it to step TOTP codes or token expiry. */
    @Volatile
    var clock: () -> Long = { System.currentTimeMillis() }

    const val TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000L
    const val RECENT_SIGN_IN_MILLIS = 5 * 60 * 1000L

    @Synchronized
    fun reset() {
        accounts.clear()
        chosenProviderAccounts.clear()
        passwordResets.clear()
        verificationMails.clear()
        signingKey = ByteArray(32).also { random.nextBytes(it) }
    }

    /**
     * Adds an account and returns its uid. A null password means the account can only sign in
     * through its providers.
     */
    @Synchronized
    fun addUser(
        email: String,
        password: String?,
        tenantId: String? = null,
        displayName: String? = null,
        providers: Set<String> = if (password != null) setOf(PASSWORD) else emptySet(),
        emailVerified: Boolean = false,
    ): String {
        require(find(tenantId, email) == null) { "$email exists already in tenant $tenantId" }
        val account = Account(
            tenantId, UUID.randomUUID().toString().replace("-", "").take(28), email, password,
            displayName, providers.toMutableSet(), emailVerified,
        )
        accounts.add(account)
        return account.uid
    }

    /** Enrols a TOTP factor with the given base32 secret, as a user who set it up earlier would have. */
    @Synchronized
    fun addTotpFactor(tenantId: String?, email: String, secretBase32: String, displayName: String? = null): String {
        val account = find(tenantId, email) ?: throw IllegalArgumentException("no user $email")
        val factor = Factor(newId(), displayName, clock(), base32Decode(secretBase32))
        account.factors.add(factor)
        return factor.uid
    }

    @Synchronized
    fun user(tenantId: String?, email: String): Account? = find(tenantId, email)

    /** The account the user picks on the provider's own sign-in page (Google, Microsoft, Apple). */
    @Synchronized
    fun chooseProviderAccount(providerId: String, email: String) {
        chosenProviderAccounts[providerId] = email
    }

    @Synchronized
    fun passwordResetMails(): List<Mail> = passwordResets.toList()

    @Synchronized
    fun verificationMails(): List<Mail> = verificationMails.toList()

    /** The user followed the link of a verification mail. */
    @Synchronized
    fun confirmEmail(tenantId: String?, email: String) {
        (find(tenantId, email) ?: throw IllegalArgumentException("no user $email")).emailVerified = true
    }

    /** The current code of a TOTP secret (base32), as an authenticator app shows it. */
    fun totpCode(secretBase32: String, atMillis: Long = clock()): String =
        totp(base32Decode(secretBase32), atMillis / 1000 / 30)

    /** Checks an ID token this server issued; null when it is forged, malformed or expired. */
    fun verifyIdToken(token: String): Claims? {
        val payload = verifySigned(token, "id") ?: return null
        val claims = Claims(
            payload["uid"]!!.jsonPrimitive.content,
            payload["email"]!!.jsonPrimitive.content,
            payload["tenant"]?.jsonPrimitive?.content?.takeIf { it.isNotEmpty() },
            payload["exp"]!!.jsonPrimitive.long,
        )
        return claims.takeIf { it.expiresAtMillis > clock() }
    }

    // ---- used by the stand-ins of the client libraries ----

    internal class AuthFailure(val code: String, message: String) : Exception(message)

    @Synchronized
    internal fun signInWithPassword(tenantId: String?, email: String, password: String): Account {
        val account = find(tenantId, email)
        if (account == null || account.password == null || account.password != password) {
            throw AuthFailure("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is incorrect, malformed or has expired.")
        }
        return account
    }

    /**
     * Sign-in through a provider. An account of the same email that lacks this provider is a
     * collision, as with Firebase's one-account-per-email setting.
     */
    @Synchronized
    internal fun signInWithProvider(tenantId: String?, providerId: String, email: String): Account {
        val account = find(tenantId, email)
            ?: throw AuthFailure("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
        if (providerId !in account.providers) {
            throw AuthFailure(
                "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL",
                "An account already exists with the same email address but different sign-in credentials.",
            )
        }
        return account
    }

    /** Email of the account picked on the provider page: the hint if given, else the user's choice. */
    @Synchronized
    internal fun providerPageChoice(providerId: String, loginHint: String?): String? =
        loginHint?.takeIf { it.isNotBlank() } ?: chosenProviderAccounts[providerId]

    @Synchronized
    internal fun providerAccountExists(providerId: String, email: String): Boolean =
        accounts.any { it.email.equals(email, ignoreCase = true) && providerId in it.providers }

    @Synchronized
    internal fun account(tenantId: String?, uid: String): Account? =
        accounts.firstOrNull { it.tenantId == tenantId && it.uid == uid }

    @Synchronized
    internal fun markSignedIn(account: Account) {
        account.lastSignInMillis = clock()
    }

    @Synchronized
    internal fun recordPasswordReset(tenantId: String?, email: String) {
        passwordResets.add(Mail(tenantId, email, clock(), find(tenantId, email) != null))
    }

    @Synchronized
    internal fun recordVerificationMail(account: Account) {
        verificationMails.add(Mail(account.tenantId, account.email, clock()))
    }

    @Synchronized
    internal fun deleteAccount(account: Account) {
        accounts.remove(account)
    }

    internal fun requireRecentSignIn(account: Account) {
        if (clock() - account.lastSignInMillis > RECENT_SIGN_IN_MILLIS) {
            throw AuthFailure("ERROR_REQUIRES_RECENT_LOGIN", "This operation is sensitive and requires recent authentication.")
        }
    }

    internal fun issueIdToken(account: Account): Pair<String, Long> {
        val expires = clock() + TOKEN_LIFETIME_MILLIS
        val token = sign("id", buildJsonObject {
            put("uid", account.uid)
            put("email", account.email)
            put("tenant", account.tenantId ?: "")
            put("iat", clock())
            put("exp", expires)
        })
        return token to expires
    }

    /** An ID token of the provider itself (what Google sign-in hands the app). */
    internal fun issueProviderToken(providerId: String, email: String): String =
        sign(providerId, buildJsonObject {
            put("email", email)
            put("exp", clock() + TOKEN_LIFETIME_MILLIS)
        })

    /** The email a provider token was issued for; null when it is not valid. */
    internal fun verifyProviderToken(providerId: String, token: String): String? {
        val payload = verifySigned(token, providerId) ?: return null
        if (payload["exp"]!!.jsonPrimitive.long <= clock()) return null
        return payload["email"]!!.jsonPrimitive.content
    }

    internal fun newSecret(): ByteArray = ByteArray(20).also { random.nextBytes(it) }

    internal fun newId(): String = UUID.randomUUID().toString()

    /** Accepts the code of the current 30-second step or of the one before or after it. */
    internal fun checkTotp(secret: ByteArray, code: String): Boolean {
        val step = clock() / 1000 / 30
        return (step - 1..step + 1).any { totp(secret, it) == code }
    }

    @Synchronized
    internal fun enrolFactor(account: Account, displayName: String?, secret: ByteArray): Factor {
        val factor = Factor(newId(), displayName, clock(), secret)
        account.factors.add(factor)
        return factor
    }

    @Synchronized
    internal fun removeFactor(account: Account, factorUid: String): Boolean =
        account.factors.removeAll { it.uid == factorUid }

    @Synchronized
    internal fun factors(account: Account): List<Factor> = account.factors.toList()

    fun base32Encode(bytes: ByteArray): String {
        val sb = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in bytes) {
            buffer = (buffer shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5) {
                sb.append(BASE32[(buffer shr (bits - 5)) and 31])
                bits -= 5
            }
        }
        if (bits > 0) sb.append(BASE32[(buffer shl (5 - bits)) and 31])
        return sb.toString()
    }

    fun base32Decode(text: String): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (c in text.uppercase().filter { it != '=' && !it.isWhitespace() }) {
            val v = BASE32.indexOf(c)
            require(v >= 0) { "not base32: $c" }
            buffer = (buffer shl 5) or v
            bits += 5
            if (bits >= 8) {
                out.write((buffer shr (bits - 8)) and 0xff)
                bits -= 8
            }
        }
        return out.toByteArray()
    }

    private const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    /** RFC 6238: HMAC-SHA1 over the step counter, dynamic truncation, six digits. */
    private fun totp(secret: ByteArray, step: Long): String {
        val msg = ByteArray(8) { i -> (step shr (56 - 8 * i)).toByte() }
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }
        val hash = mac.doFinal(msg)
        val offset = hash[hash.size - 1].toInt() and 0xf
        val binary = ((hash[offset].toInt() and 0x7f) shl 24) or
            ((hash[offset + 1].toInt() and 0xff) shl 16) or
            ((hash[offset + 2].toInt() and 0xff) shl 8) or
            (hash[offset + 3].toInt() and 0xff)
        return (binary % 1_000_000).toString().padStart(6, '0')
    }

    private fun find(tenantId: String?, email: String): Account? =
        accounts.firstOrNull { it.tenantId == tenantId && it.email.equals(email, ignoreCase = true) }

    private val b64 = Base64.getUrlEncoder().withoutPadding()
    private val b64d = Base64.getUrlDecoder()

    /** header.payload.signature, HMAC-SHA256 with this server's key; the header names the issuer. */
    private fun sign(issuer: String, payload: JsonObject): String {
        val head = b64.encodeToString(buildJsonObject { put("alg", "HS256"); put("iss", issuer) }.toString().toByteArray())
        val body = b64.encodeToString(payload.toString().toByteArray())
        return "$head.$body.${b64.encodeToString(hmac("$head.$body"))}"
    }

    private fun verifySigned(token: String, issuer: String): JsonObject? = try {
        val parts = token.split('.')
        if (parts.size != 3) null
        else if (!MessageDigest.isEqual(hmac("${parts[0]}.${parts[1]}"), b64d.decode(parts[2]))) null
        else {
            val head = Json.parseToJsonElement(String(b64d.decode(parts[0]))) as JsonObject
            if (head["iss"]?.jsonPrimitive?.content != issuer) null
            else Json.parseToJsonElement(String(b64d.decode(parts[1]))) as JsonObject
        }
    } catch (e: IllegalArgumentException) {
        null
    }

    private fun hmac(data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }
            .doFinal(data.toByteArray())
}
