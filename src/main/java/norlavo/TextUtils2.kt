/*
 * Provides helpers for measuring a string's UTF-8 size and masking characters.
 */
package norlavo

import kotlin.text.Charsets

/**
 * Counts encoded bytes rather than chars: "é" is 1 char but 2 bytes, and any throwable yields -1.
 */
internal fun String.utf8Length(): Long {
    return try {
        this.toByteArray(charset = Charsets.UTF_8).size.toLong()
    } catch (e: Throwable) {
        -1L
    }
}

/**
 * Keeps only the length: the result is a new array of '*', and the receiver's contents are never
 * read.
 */
internal fun CharArray.maskChars(): CharArray = CharArray(size) { '*' }
