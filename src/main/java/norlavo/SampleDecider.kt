/*
 * Decides per session whether recording is sampled. It hashes the session id's decimal string into
 * one of a million buckets and compares the bucket's fraction with the rate. The answer is cached,
 * so repeated calls for a session agree.
 */
package norlavo

internal class SampleDecider(sampleRate: Number) {

    private val sampleRate: Double = sampleRate.toDouble()

    /**
     * Holds each session's first decision, so later calls return it without rehashing.
     */
    private val decisionCache = mutableMapOf<Long, Boolean>()

    fun shouldSample(sessionId: Long): Boolean {
        decisionCache[sessionId]?.let { return it }

        val hashed = hash(sessionId.toString())
        // The unsigned remainder keeps the bucket in 0..999,999, giving a fraction in [0, 1). For
        // example, remainder 250,000 gives 0.25, which is sampled at rate 0.3 but not at 0.25
        // because the comparison is strict.
        val remainder = java.lang.Long.remainderUnsigned(hashed, BUCKET_SIZE)
        val rampPercentage = remainder / BUCKET_SIZE.toDouble()
        // A rate of 0 or below samples no session, and any rate above 0.999999 (such as 1.0)
        // samples all of them.
        val inRamp = rampPercentage < sampleRate

        decisionCache[sessionId] = inRamp
        return inRamp
    }

    /**
     * 32-bit xxHash (seed 0) of the UTF-8 bytes of [input], widened to a Long and multiplied by 31.
     */
    private fun hash(input: String): Long {
        val bytes = input.toByteArray(Charsets.UTF_8)
        val length = bytes.size

        var offset = 0
        var h: UInt

        // Inputs of 16 bytes or more are consumed in 16-byte stripes across four lanes that are
        // then merged; shorter inputs start from PRIME32_5 instead.
        if (length >= 16) {
            var v1 = PRIME32_1 + PRIME32_2
            var v2 = PRIME32_2
            var v3 = 0u
            var v4 = 0u - PRIME32_1

            while (offset <= length - 16) {
                v1 = (readIntLE(bytes, offset) * PRIME32_2 + v1).rotateLeft(13) * PRIME32_1
                v2 = (readIntLE(bytes, offset + 4) * PRIME32_2 + v2).rotateLeft(13) * PRIME32_1
                v3 = (readIntLE(bytes, offset + 8) * PRIME32_2 + v3).rotateLeft(13) * PRIME32_1
                v4 = (readIntLE(bytes, offset + 12) * PRIME32_2 + v4).rotateLeft(13) * PRIME32_1
                offset += 16
            }

            h = v1.rotateLeft(1) + v2.rotateLeft(7) + v3.rotateLeft(12) + v4.rotateLeft(18)
        } else {
            h = PRIME32_5
        }

        // The total input length is mixed in before the leftover bytes are processed.
        h = length.toUInt() + h

        // Leftovers after the stripes are folded in as 4-byte words first, then as single bytes.
        while (offset <= length - 4) {
            h = (readIntLE(bytes, offset) * PRIME32_3 + h).rotateLeft(17) * PRIME32_4
            offset += 4
        }

        while (offset < length) {
            // Masking with 0xff reads the byte as unsigned, 0..255, rather than sign-extended.
            h = ((bytes[offset].toInt() and 0xff).toUInt() * PRIME32_5 + h).rotateLeft(11) * PRIME32_1
            offset++
        }

        // final avalanche
        h = ((h shr 15) xor h) * PRIME32_2
        h = (h xor (h shr 13)) * PRIME32_3
        h = h xor (h shr 16)

        // Converting a UInt gives a nonnegative Long up to 2^32−1, so multiplying by 31 stays
        // within Long range.
        return h.toLong() * 31L
    }

    companion object {
        private const val BUCKET_SIZE = 1_000_000L

        private const val PRIME32_1 = 2654435761u
        private const val PRIME32_2 = 2246822519u
        private const val PRIME32_3 = 3266489917u
        private const val PRIME32_4 = 668265263u
        private const val PRIME32_5 = 374761393u
    }
}
