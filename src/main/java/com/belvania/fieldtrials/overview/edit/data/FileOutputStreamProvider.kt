/*
 * Opens a FileOutputStream on the target file, creating or truncating it; a file that cannot be
 * opened surfaces as an IOException to the caller.
 */
package com.belvania.fieldtrials.overview.edit.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

class FileOutputStreamProvider : FileOutputStreamProviderInterface {
    @Throws(IOException::class)
    override fun getOutputStream(targetFile: File): OutputStream {
        return FileOutputStream(targetFile)
    }
}
