/*
 * Holds a string as outgoing byte content, encoded once at construction in the content type's
 * charset.
 */
package app.http

import app.io.encodeToBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.charset

public class TextContent(
    private val text: String,
    override val contentType: ContentType,
    override val status: HttpStatusCode? = null
) : OutgoingContent.ByteArrayContent() {
    /**
     * Falls back to UTF-8 when the content type names no charset; contentLength then counts
     * encoded bytes, not characters.
     */
    private val bytes: ByteArray = text.encodeToBytes(
        contentType.charset() ?: Charsets.UTF_8
    )

    override val contentLength: Long
        get() = bytes.size.toLong()

    override fun bytes(): ByteArray = bytes

    /**
     * Shows at most the first 30 characters of the text.
     */
    override fun toString(): String = "TextContent[$contentType] \"${text.take(30)}\""
}
