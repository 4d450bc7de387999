/*
 * Reads count bytes into an array; by default, the whole buffer.
 */
package app.io

import app.io.core.Buffer
import app.io.core.readBytes

fun Buffer.readByteArray(count: Int = size.toInt()): ByteArray {
    return readBytes(count)
}
