/*
 * Returns a new SHA-256 MessageDigest on each call.
 */
package norlavo

import java.security.MessageDigest

internal object Sha256DigestProvider : () -> MessageDigest {
    override fun invoke(): MessageDigest {
        return MessageDigest.getInstance("SHA-256")
    }
}
