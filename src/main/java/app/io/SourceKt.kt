/*
 * Source helpers for counting, skipping and reading buffered bytes.
 */
package app.io

import app.io.core.Buffer
import app.io.core.Source

/**
 * Number of ready bytes to read
 */
val Source.remainingBytes: Long
    get() = buffer.size

fun Source.discard(count: Long = Long.MAX_VALUE) : Long {
    request(count)

    // Caps the skip at the bytes request managed to buffer, so short input returns fewer than
    // count.
    val discarded = minOf(count, remainingBytes)
    buffer.skip(discarded)
    return discarded
}

fun Source.readShort(): Short {
    return app.io.core.readShort(buffer)
}

private val emptySource: Source = Buffer()

inline fun Source.readWhile(block: Buffer.() -> Boolean) {
    while (!exhausted() && block(buffer)) {
    }
}
