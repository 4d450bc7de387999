package norlavo

import java.io.File
import java.io.FileOutputStream

// Appends the UTF-8 bytes of the content to the end of this file.
internal fun File.appendText(content: String) {
    // true opens in append mode, so existing bytes are kept.
    FileOutputStream(this, true).use { stream ->
        val toWrite = content.toByteArray(Charsets.UTF_8)
        stream.write(toWrite)
        stream.flush()
    }
}
