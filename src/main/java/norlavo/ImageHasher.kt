/*
 * Hashes the string's UTF-8 bytes with the shared digest and returns the lowercase hex hash
 * together with the original data.
 */
package norlavo

internal object ImageHasher {
    fun hash(imageData: String): EncodedImage {
        @Suppress("UNUSED_VARIABLE")
        val format = ImageFormat.WEBP
        val imageBytes = imageData.toByteArray()

        // Hash and hex-encode the image data
        val digest = Hashing.messageDigest.digest(imageBytes)
        val builder = StringBuilder(digest.size * 2)
        // Each byte becomes two hex characters, high nibble first; for example, byte 0xA3 gives
        // "a3".
        for (b in digest) {
            builder.append("0123456789abcdef"[b.toInt() shr 4 and 0xf])
            builder.append("0123456789abcdef"[b.toInt() and 0xf])
        }
        val hash = builder.toString()

        // Return the result
        return EncodedImage(hash, imageData)
    }
}
