/*
 * Contract for opening a writable stream to a file; the caller owns and must close the returned
 * stream.
 */
package com.belvania.fieldtrials.overview.edit.data

import java.io.File
import java.io.IOException
import java.io.OutputStream

interface FileOutputStreamProviderInterface {
    @Throws(IOException::class)
    fun getOutputStream(targetFile: File): OutputStream
}
