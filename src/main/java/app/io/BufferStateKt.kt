/*
 * True while a Buffer still has unread bytes; it inverts exhausted.
 */
package app.io

import app.io.core.Buffer

fun Buffer.hasRemaining(): Boolean {
    return !exhausted()
}
