package app.io

import app.io.core.Source

/**
 * Reads up to [length] bytes into [buffer] starting at the [offset] position.
 * @return number of bytes read, or 0 when the end of input was reached
 */
fun Source.readAvailable(buffer: ByteArray, offset: Int, length: Int) : Int {
    // Passes offset plus length. For example, offset 4 and length 8 pass 12. A result of -1 is
    // reported as 0.
    val read = read(buffer, offset, length+offset)
    return if (read == -1) 0 else read
}
