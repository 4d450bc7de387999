/*
 * Creates string ids, either random ones or ones derived from string parts.
 */
package app.core

import java.security.MessageDigest
import java.util.UUID

class IdGenerator{
    fun newUuid(): String = UUID.randomUUID().toString()

    fun md5Uuid(components: List<String>): String {
        val hash = MessageDigest.getInstance("MD5")

        components.forEach {
            hash.update(it.toByteArray())
        }

        // The 16-byte digest becomes 32 hex characters split 8-4-4-4-12. Parts are hashed with no
        // separator, so ["ab","c"] and ["a","bc"] give the same id.
        return with(hash.digest().joinToString("") { "%02x".format(it) }) {
            substring(0, 8) + "-" +
                    substring(8, 12) + "-" +
                    substring(12, 16) + "-" +
                    substring(16, 20) + "-" +
                    substring(20)
        }
    }
}
