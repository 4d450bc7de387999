/*
 * Wraps the java.util.zip gzip streams for whole in-memory byte arrays and turns any exception
 * into a null result, so the handlers fall back to the uncompressed bytes.
 */
package app.auth

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object Gzip {

    fun compress(data: ByteArray): ByteArray? = try {
        ByteArrayOutputStream().use { byteArrayOutputStream ->
            GZIPOutputStream(byteArrayOutputStream).use { gzipOutputStream -> gzipOutputStream.write(data) }
            // This is read only after the inner use has closed the gzip stream, which writes its
            // trailer; reading any earlier would give truncated output.
            byteArrayOutputStream.toByteArray()
        }
    } catch (e: Exception) {
        null
    }

    fun decompress(data: ByteArray): ByteArray? = try {
        ByteArrayInputStream(data).use { byteArrayInputStream ->
            GZIPInputStream(byteArrayInputStream).use { gzipInputStream ->
                ByteArrayOutputStream().use { byteArrayOutputStream ->
                    gzipInputStream.copyTo(byteArrayOutputStream)
                    byteArrayOutputStream.toByteArray()
                }
            }
        }
    } catch (e: Exception) {
        null
    }
}
