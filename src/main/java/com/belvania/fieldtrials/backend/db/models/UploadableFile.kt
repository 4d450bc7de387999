/*
 * Describes a file to upload and how to record its upload.
 */
package com.belvania.fieldtrials.backend.db.models

import java.io.File
import java.sql.SQLException

interface UploadableFile {
    val file: File
    val fileName: String

    @Throws(SQLException::class)
    fun markUploaded()
}
