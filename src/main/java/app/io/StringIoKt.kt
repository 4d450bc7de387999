/*
 * Converts between text and bytes on Sources, Sinks and strings. UTF-8 takes a dedicated path, and
 * every other charset goes through a new CharsetDecoder or CharsetEncoder.
 */
package app.io

import app.io.core.Sink
import app.io.core.Source
import app.io.core.readAll
import app.io.core.readString
import app.io.core.write
import app.io.encoding.CharCoding
import app.io.encoding.StringEncoding
import app.io.text.Charsets
import app.io.text.encode
import java.nio.charset.Charset

@Suppress("DuplicatedCode")
fun Source.readText(charset: Charset = Charsets.UTF_8, count: Int = Int.MAX_VALUE): String {
    // With the default count, everything is read. Otherwise count is a byte limit capped at what
    // is buffered, so count 10 with 4 bytes buffered reads 4.
    if (charset == Charsets.UTF_8) {
        if (count == Int.MAX_VALUE) return readAll()
        return readString(minOf(buffer.size, count.toLong()))
    }

    return CharCoding.decode(charset.newDecoder(), this, count)
}

fun String.encodeToBytes(charset: Charset = Charsets.UTF_8): ByteArray {
    // Asks encode to throw on invalid sequences.
    if (charset == Charsets.UTF_8) return encode(throwOnInvalidSequence = true)

    return StringEncoding.encode(charset.newEncoder(), this, 0, length)
}

@Suppress("DuplicatedCode")
fun Sink.writeText(text: CharSequence, start: Int = 0, end: Int = text.length, charset: Charset = Charsets.UTF_8) {
    // For UTF-8, start and end index characters of text and are passed straight to the core write.
    if (charset === Charsets.UTF_8) {
        write(text.toString(), start, end)
        return
    }

    CharCoding.write(charset.newEncoder(), this, text, start, end)
}
