/*
 * In-memory gzip helpers that return null instead of throwing when compression or decompression
 * fails, letting callers fall back to the original bytes.
 */
package com.elberix.evrivel.quicktrialscore.networking.utils

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.io.use

object Compressor {
    fun compress(data: ByteArray): ByteArray? {
        return try {
            val outputStream = ByteArrayOutputStream()
            // Closing the gzip stream through use writes the gzip trailer, so outputStream must be
            // read only after this block.
            GZIPOutputStream(outputStream).use { gzip ->
                gzip.write(data)
            }
            outputStream.toByteArray()
        } catch (e: Exception) {
            null
        }
    }

    fun decompress(data: ByteArray): ByteArray? {
        return try {
            ByteArrayInputStream(data).use { inputStream ->
                GZIPInputStream(inputStream).use { gzipInputStream ->
                    ByteArrayOutputStream().use { outputStream ->
                        val buffer = ByteArray(1024)
                        var bytesRead: Int
                        // Copies in 1024-byte chunks until read signals end of stream with -1.
                        while (gzipInputStream.read(buffer).also { bytesRead = it } != -1) {
                            outputStream.write(buffer, 0, bytesRead)
                        }

                        outputStream.toByteArray()
                    }
                }
            }
        } catch (e: Exception) {
            null
        }
    }
}
