/*
 * Contract for creating camera image files, looking up stored images and documents by name, and
 * importing a document from a Uri; lookups return null when nothing is found.
 */
package com.belvania.fieldtrials.overview.edit.data

import android.content.Context
import android.net.Uri

import java.io.File

interface FileManagerInterface {
    fun createImageFileUI(context: Context): File
    fun getImageFileIfExists(filename: String): File?
    fun getDocumentFileIfExists(filename: String): File?
    fun copyAndGetDocumentFile(context: Context?, file: Uri?): File?
}
