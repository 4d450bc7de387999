package app.picture

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * Opens the file for writing, truncating it; the caller closes the stream.
 */
class FileOutputStreamFactory : OutputStreamFactory {
    override fun openOutputStream(file: File): OutputStream = FileOutputStream(file)
}
